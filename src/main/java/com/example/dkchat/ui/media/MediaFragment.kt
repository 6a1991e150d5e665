/*
 * Shows one image, GIF or video as a page of the media viewer, and forwards taps and long presses
 * to the hosting MediaViewerActivity. onCreate reads the item from the arguments, and
 * onViewCreated wires the handlers and calls loadMedia, which picks the image path (local file
 * check, then Coil) or the video path. The video path builds an ExoPlayer, looks up a cached copy
 * on an IO coroutine, then sets the source on the main thread. The host drives playback through
 * setActive and setMute. Playback starts only when isActive is set and the fragment is resumed;
 * setActive, the coroutine and onResume each check this. Audio focus is requested when a video is
 * activated or resumed, and given up on deactivation, pause, end of playback and view destruction.
 */
package com.example.dkchat.ui.media

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import com.example.dkchat.R
import com.example.dkchat.databinding.FragmentMediaBinding
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.VideoCacheManager
import com.github.chrisbanes.photoview.PhotoView
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MediaFragment : Fragment() {

    companion object {
        private const val TAG = "MediaFragment"
        private const val ARG_MEDIA_ITEM = "media_item"

        // 相邻媒体预加载开关
        private const val ENABLE_ADJACENT_PRELOAD = false

        /**
         * Stores the item in the arguments Bundle, which the fragment keeps across re-creation;
         * onCreate reads it back.
         */
        fun newInstance(mediaItem: MediaItem): MediaFragment {
            return MediaFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_MEDIA_ITEM, mediaItem)
                }
            }
        }
    }

    private var _binding: FragmentMediaBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Set only in onCreate and updateImageUrl, so a retry through loadMedia uses the latest URL.
     */
    var mediaItem: MediaItem? = null
        private set
    internal var exoPlayer: ExoPlayer? = null
    /**
     * Starts true, so videos play silently until setMute(false). The value is applied when the
     * source is set and again on each setActive(true).
     */
    internal var isMuted: Boolean = true
    /**
     * Written only by setActive. Its name clashes with the imported coroutine isActive, so the
     * coroutine code has to qualify it with this@MediaFragment.
     */
    private var isActive: Boolean = false
    /**
     * Non-null means focus was requested and not yet given up; onResume checks this to avoid a
     * second request.
     */
    private var am: AudioManager? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    

    /**
     * Returns null once the view is destroyed, so callers must handle the missing view.
     */
    fun getPhotoView(): PhotoView? {
        return _binding?.photoView
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaItem = arguments?.getParcelable(ARG_MEDIA_ITEM)
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMediaBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        loadMedia()
    }

    /**
     * If the player does not exist yet, only the flag is stored; it is applied when the coroutine
     * in loadVideo sets the source.
     */
    fun setMute(mute: Boolean) {
        isMuted = mute
        exoPlayer?.volume = if (mute) 0f else 1f
    }

    /**
     * Acts only on a VIDEO item whose player already exists. Otherwise just the flag is stored,
     * and the coroutine reads it once the source is set. Activating starts playback only when
     * resumed; if not, onResume starts it. Deactivating mutes, pauses and rewinds to 0, so the
     * page restarts from the beginning when shown again.
     */
    fun setActive(active: Boolean) {
        isActive = active
        val item = mediaItem
        if (item?.type == MediaType.VIDEO) {
            val player = exoPlayer
            if (player != null) {
                if (active) {
                    requestAudioFocus()
                    player.volume = if (isMuted) 0f else 1f
                    if (isResumed) {
                        player.playWhenReady = true
                        player.play()
                    }
                } else {
                    player.volume = 0f
                    player.playWhenReady = false
                    player.pause()
                    // Any exception from seekTo is swallowed, so abandonAudioFocus below still
                    // runs.
                    try { player.seekTo(0) } catch (_: Exception) {}
                    abandonAudioFocus()
                }
            }
        }
    }

    /**
     * Each call replaces both the manager and the listener. Any kind of loss, including the duck
     * case, pauses the player, and regaining focus resumes it.
     */
    private fun requestAudioFocus() {
        am = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    exoPlayer?.pause()
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    exoPlayer?.play()
                }
            }
        }
        am?.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }

    /**
     * abandonAudioFocus clears the listener only when a manager is held; when nothing is held,
     * calling it again has no effect.
     */
    private fun abandonAudioFocus() {
        am?.let {
            it.abandonAudioFocus(audioFocusListener)
            audioFocusListener = null
        }
        am = null
    }
    
    /**
     * Applies only to IMAGE or GIF items. The item is copied with the new URL so later reloads use
     * it. The image is set straight on photoView with setImageURI, not through Coil, so the
     * progress bar is shown and hidden within this one call.
     */
    fun updateImageUrl(newUrl: String) {
        val item = mediaItem
        if (item != null && (item.type == MediaType.IMAGE || item.type == MediaType.GIF)) {
            // 更新当前mediaItem的URL
            mediaItem = item.copy(url = newUrl)
            
            // 尝试直接加载Uri
            try {
                val uri = android.net.Uri.parse(newUrl)
                binding.progressBar.visibility = View.VISIBLE
                binding.photoView.setImageURI(uri)
                binding.progressBar.visibility = View.GONE
            } catch (_: Exception) {
                // 加载失败时隐藏进度条
                binding.progressBar.visibility = View.GONE
            }
        }
    }
    
    /**
     * On an image, a tap exits the viewer; on anything else, a tap toggles the toolbars. A long
     * press opens the action sheet, and returning true consumes the event.
     */
    private fun setupViews() {
        binding.btnRetry.setOnClickListener {
            loadMedia()
        }
        
        binding.photoView.setOnPhotoTapListener { _, _, _ ->
            // 点击图片退出预览
            if (mediaItem?.type == MediaType.IMAGE || mediaItem?.type == MediaType.GIF) {
                (activity as? MediaViewerActivity)?.exitViewer()
            } else {
                // 视频或其他类型仍然切换工具栏
                (activity as? MediaViewerActivity)?.toggleToolbars()
            }
        }
        
        binding.photoView.setOnLongClickListener {
            (activity as? MediaViewerActivity)?.showMediaActionSheet()
            true
        }
    }
    
    /**
     * Also run by the retry button. It clears the error state first, so a second attempt starts
     * from the loading view.
     */
    private fun loadMedia() {
        val item = mediaItem ?: return
        
        binding.errorLayout.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE
        
        when (item.type) {
            MediaType.IMAGE, MediaType.GIF -> loadImage(item)
            MediaType.VIDEO -> loadVideo(item)
        }
    }
    
    private fun loadImage(item: MediaItem) {
        binding.photoView.visibility = View.VISIBLE
        binding.videoContainer.visibility = View.GONE

        FileLogger.d(TAG, "开始加载图片: ${item.url}")
        val url = item.url
        if (url == null || url.isBlank()) {
            showError("资源已失效")
            return
        }
        try {
            // The lowercased copy is used only to match the scheme; the original string is parsed,
            // so the path keeps its case.
            val lower = url.lowercase()
            if (lower.startsWith("file://")) {
                val path = Uri.parse(url).path ?: url.removePrefix("file://")
                val file = java.io.File(path)
                if (!file.exists() || file.length() <= 0) {
                    showError("资源已失效")
                    return
                }
            } else if (lower.startsWith("content://")) {
                requireContext().contentResolver.openInputStream(Uri.parse(url))?.close()
            }
        } catch (_: Exception) {
            showError("资源已失效")
            return
        }

        val imageView: ImageView = binding.photoView
        val imageUrl = item.url
        val loader = Coil.imageLoader(imageView.context)
        val request = ImageRequest.Builder(imageView.context)
            .data(imageUrl)
            .target(imageView)
            .placeholder(R.drawable.bg_media_placeholder)
            .error(R.drawable.bg_media_placeholder)
            .build()
        // The progress bar is hidden right after enqueueing, not when Coil finishes. A failed
        // image load shows the placeholder drawable, not the error layout.
        loader.enqueue(request)
        binding.progressBar.visibility = View.GONE
    }
    
    /**
     * Both checks use the same blank and local file rules as loadImage, but content URIs are not
     * opened here.
     */
    private fun loadVideo(item: MediaItem) {
        binding.photoView.visibility = View.GONE
        binding.videoContainer.visibility = View.VISIBLE
        
        // 加载视频缩略图
        item.thumbnailUrl?.let { thumbnailUrl ->
            loadVideoThumbnail(thumbnailUrl)
        }
        
        try {
            // 前置本地文件校验，避免无意义尝试
            val u = item.url ?: ""
            if (u.isBlank()) {
                showError("资源已失效")
                return
            }
            val lower = u.lowercase()
            if (lower.startsWith("file://")) {
                val path = Uri.parse(u).path ?: u.removePrefix("file://")
                val f = java.io.File(path)
                if (!f.exists() || f.length() <= 0) {
                    showError("资源已失效")
                    return
                }
            }

            // A retry calls loadVideo again, so the previous player is released before a new one
            // replaces it.
            exoPlayer?.release()
            exoPlayer = ExoPlayer.Builder(requireContext()).build().apply {
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_BUFFERING -> {
                                binding.progressBar.visibility = View.VISIBLE
                            }
                            Player.STATE_READY -> {
                                binding.progressBar.visibility = View.GONE
                                // 如果视频准备就绪但没有播放，显示控制器
                                if (exoPlayer?.isPlaying != true) {
                                    binding.playerView.showController()
                                    FileLogger.d(TAG, "视频准备就绪但暂停 - 显示控制器")
                                } else {
                                    binding.playerView.hideController()
                                    FileLogger.d(TAG, "视频准备就绪且正在播放 - 隐藏控制器")
                                }
                            }
                            // The end of playback gives up focus and sets am to null, so the next
                            // onResume requests focus again.
                            Player.STATE_ENDED -> {
                                abandonAudioFocus()
                            }
                        }
                    }
                    
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (isPlaying) {
                            // 视频开始播放，隐藏控制器
                            binding.playerView.hideController()
                            FileLogger.d(TAG, "视频开始播放 - 隐藏控制器")
                        } else {
                            // 视频暂停，显示控制器
                            binding.playerView.showController()
                            FileLogger.d(TAG, "视频暂停 - 显示控制器")
                        }
                    }
                    
                    // Any playback error replaces the video with the error layout; retry builds a
                    // fresh player.
                    override fun onPlayerError(error: PlaybackException) {
                        showError("资源已失效")
                    }
                })
            }
            
            binding.playerView.apply {
                player = exoPlayer
                // 禁用控制器自动显示与触摸隐藏
                controllerAutoShow = false
                controllerHideOnTouch = false
                // 设置控制器显示超时为3秒
                setControllerShowTimeoutMs(3000)
            }
            
            // 使用协程异步处理视频缓存
            val cacheContext = requireContext()
            // The cache lookup runs on IO. The player is then used on Main because ExoPlayer must
            // be accessed from the thread it was built on, which is the main thread here.
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                val cacheManager = VideoCacheManager.getInstance(cacheContext)
                val cachedVideoPath = cacheManager.getCachedVideoPath(item.url)
                
                // 在主线程中设置媒体源
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    // When the cache returns a path such as "/cache/v.mp4", it becomes a file URI.
                    // Otherwise the original URL is parsed and streamed.
                    val mediaUri = if (cachedVideoPath != null) {
                        FileLogger.d(TAG, "🎬 使用缓存视频: $cachedVideoPath")
                        Uri.fromFile(java.io.File(cachedVideoPath))
                    } else {
                        FileLogger.d(TAG, "🌐 从网络加载视频: ${item.url}")
                        Uri.parse(item.url)
                    }
                    
                    // This local value shadows the fragment's mediaItem property; it is the media3
                    // type, not the app's MediaItem.
                    val mediaItem = androidx.media3.common.MediaItem.fromUri(mediaUri)
                    exoPlayer?.setMediaItem(mediaItem)
                    exoPlayer?.volume = if (isMuted) 0f else 1f
                    exoPlayer?.prepare()
                    // Plays only if this page is active and the fragment is resumed. Otherwise
                    // playWhenReady stays false, and setActive or onResume starts playback later.
                    val shouldPlay = this@MediaFragment.isActive && isResumed
                    exoPlayer?.playWhenReady = shouldPlay
                    if (shouldPlay) {
                        exoPlayer?.play()
                    }
                    
                    FileLogger.d(TAG, "✅ ExoPlayer 初始化完成，视频已准备播放")
                    
                    // 如果当前使用的是网络视频，则进行缓存
                    if (cachedVideoPath == null) {
                        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                            val cachedPath = cacheManager.cacheVideoAsync(item.url)
                            if (cachedPath != null) {
                                FileLogger.d(TAG, "🎬 视频缓存完成: $cachedPath")
                            }
                        }
                    }
                }
            }
            
            // 点击切换工具栏
            binding.playerView.setOnClickListener {
                (activity as? MediaViewerActivity)?.toggleToolbars()
            }
            
            // 长按显示操作菜单
            binding.playerView.setOnLongClickListener {
                (activity as? MediaViewerActivity)?.showMediaActionSheet()
                true
            }
            
        } catch (e: Exception) {
            // Exceptions thrown during player setup, such as from requireContext, end in the error
            // layout.
            showError("资源已失效")
        }
    }
    
    /**
     * The request has no target, so the thumbnail is only fetched, not shown in any view. A new
     * ImageLoader is created on every call.
     */
    private fun loadVideoThumbnail(thumbnailUrl: String) {
        FileLogger.d(TAG, "预加载视频缩略图: $thumbnailUrl")
        val request = ImageRequest.Builder(requireContext())
            .data(thumbnailUrl)
            .build()
        ImageLoader(requireContext()).enqueue(request)
    }
    
    /**
     * Preloads the neighbours of the host's current position. For example, at position 0 of 5
     * items, -1 fails the bounds check and only position 1 is loaded.
     */
    private fun preloadAdjacentMedia() {
        val mediaViewerActivity = activity as? MediaViewerActivity ?: return
        val currentPosition = mediaViewerActivity.currentPosition
        val mediaItems = mediaViewerActivity.mediaItems
        
        FileLogger.d(TAG, "开始预加载相邻媒体项，当前位置: $currentPosition, 总数: ${mediaItems.size}")
        
        val positionsToPreload = listOf(
            currentPosition - 1, // 前一个
            currentPosition + 1  // 后一个
        )
        
        positionsToPreload.forEach { position ->
            if (position in 0 until mediaItems.size) {
                val item = mediaItems[position]
                FileLogger.d(TAG, "预加载位置 $position 的媒体项: ${item.url}")
                preloadMediaItem(item)
            }
        }
    }
    
    /**
     * Images are fetched in full; for videos only the thumbnail is fetched, never the video
     * itself.
     */
    private fun preloadMediaItem(item: MediaItem) {
        when (item.type) {
            MediaType.IMAGE, MediaType.GIF -> {
                FileLogger.d(TAG, "预加载图片: ${item.url}")
                // 预加载图片
                val request = ImageRequest.Builder(requireContext())
                    .data(item.url)
                    .build()
                ImageLoader(requireContext()).enqueue(request)
            }
            MediaType.VIDEO -> {
                // 预加载视频缩略图
                item.thumbnailUrl?.let { thumbnailUrl ->
                    loadVideoThumbnail(thumbnailUrl)
                }
            }
        }
    }
    
    /**
     * Hides every content view so that only the error layout and its message remain; its retry
     * button calls loadMedia.
     */
    private fun showError(message: String) {
        binding.progressBar.visibility = View.GONE
        binding.photoView.visibility = View.GONE
        binding.videoContainer.visibility = View.GONE
        binding.errorLayout.visibility = View.VISIBLE
        binding.tvError.text = message
    }

    
    /**
     * isActive is left unchanged, so onResume restarts the video if this page is still the active
     * one.
     */
    override fun onPause() {
        super.onPause()
        exoPlayer?.pause()
        abandonAudioFocus()
    }
    
    override fun onResume() {
        super.onResume()
        if (isActive && mediaItem?.type == MediaType.VIDEO) {
            // Focus is requested only if none is held, for example after onPause or the end of
            // playback cleared it.
            if (am == null) requestAudioFocus()
            exoPlayer?.playWhenReady = true
            exoPlayer?.play()
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Focus is given up before the player is released; the binding is cleared last, after the
        // player, whose listener reads the binding.
        abandonAudioFocus()
        exoPlayer?.release()
        exoPlayer = null
        _binding = null
    }
}
