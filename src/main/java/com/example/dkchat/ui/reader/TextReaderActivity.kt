/*
 * Shows a single chat message on a full screen and picks one display mode from the intent extras:
 * contact card, merged-message list, audio player, video player, image, or plain text, tested in
 * that order. onCreate first pauses any chat audio that is playing, then reads the extras, sets
 * view visibility and wires up the chosen mode. Video and audio each use their own ExoPlayer;
 * audio progress is driven by a Handler loop that moves the SeekBar. When a merged message has
 * sub-messages, a coroutine polls every 3 s while the screen is resumed, reading the holder, the
 * cache and the conversation history. The locate button returns the message and conversation IDs
 * with RESULT_OK.
 */
package com.example.dkchat.ui.reader

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.example.dkchat.MyQrCodeActivity
import com.example.dkchat.R
import com.example.dkchat.UserInfoActivity
import com.example.dkchat.forward.ForwardMessageListHolder
import com.example.dkchat.forward.MergerMessageSource
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.AudioPlayerManager
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.UserManager
import com.example.dkchat.utils.VideoCacheManager

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.Message

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TextReaderActivity : AppCompatActivity() {
    /**
     * Set in onCreate from the extras; empty IDs are stored as null so the history fetch returns
     * null instead of querying with a blank ID.
     */
    private var mergeMessageId: String? = null
    private var mergeConversationId: String? = null
    private var mergeListHolderId: String? = null
    /**
     * Non-null only when the chat-style merge branch found sub-messages; startMergerRefresh and
     * refreshMergerMessages return early while it is null.
     */
    private var mergeChatAdapter: MergeChatAdapter? = null
    /**
     * Polling coroutine: cancelled in onPause and onDestroy, started again in onResume.
     */
    private var mergerRefreshJob: Job? = null
    /**
     * Lets only one history request run at a time; both the success and error callbacks clear it
     * before calling back.
     */
    private var isRefreshingMergerFromHistory = false
    /**
     * Set true only in the chat-style merge branch, and read by onResume to decide whether to
     * poll.
     */
    private var shouldRefreshMergerMessages = false
    
    /**
     * Video player, created only in the video branch; released and nulled in onDestroy.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Separate player for voice messages, created by setupAudioPlayer and released in onDestroy.
     */
    private var audioPlayer: ExoPlayer? = null
    /**
     * Mirrors the audio player's state; changed by the button and resynced by onIsPlayingChanged.
     */
    private var isAudioPlaying = false
    /**
     * Milliseconds. First derived from the seconds extra, then replaced by the player's own
     * duration once it reports a positive value; it is the divisor for both seeking and progress.
     */
    private var audioDuration = 0L
    /**
     * Created fresh by each startProgressUpdate and nulled by stopProgressUpdate, so at most one
     * progress loop exists.
     */
    private var progressHandler: Handler? = null
    private var progressRunnable: Runnable? = null
    
    /**
     * Intent keys read in onCreate; EXTRA_MESSAGE_ID and EXTRA_CONVERSATION_ID are also reused as
     * keys in the locate result.
     */
    companion object {
        private const val TAG = "TextReaderActivity"
        const val EXTRA_TEXT = "extra_text"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_TIME = "extra_time"
        const val EXTRA_MESSAGE_ID = "extra_message_id"
        const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
        const val EXTRA_IMAGE_URL = "extra_image_url"
        const val EXTRA_THUMBNAIL_URL = "extra_thumbnail_url"
        const val EXTRA_AUDIO_URL = "extra_audio_url"
        /**
         * Read as an Int number of seconds, defaulting to 0.
         */
        const val EXTRA_AUDIO_DURATION = "extra_audio_duration"
        const val EXTRA_MERGE_LIST_ID = "extra_merge_list_id"
        const val EXTRA_IS_MERGER = "extra_is_merger"
        const val EXTRA_CARD_USER_ID = "extra_card_user_id"
        const val EXTRA_CARD_NICKNAME = "extra_card_nickname"
        const val EXTRA_CARD_AVATAR_URL = "extra_card_avatar_url"
        const val RESULT_LOCATE_MESSAGE = 1001
    }
    
    /**
     * Builds the whole screen in one pass; the if/else chain below shows exactly one content mode,
     * and the locate button is configured after it for every mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_reader)

        // 进入TextReaderActivity时暂停聊天页面音频播放
        try {
            val audioManager = AudioPlayerManager.getInstance()
            val currentPlayingMessageId = audioManager.getCurrentPlayingMessageId()
            if (currentPlayingMessageId != null) {
                FileLogger.d(TAG, "进入TextReaderActivity，暂停聊天页面音频播放: $currentPlayingMessageId")
                // 获取当前播放的音频信息，然后暂停
                val audioInfo = audioManager.getAudioInfo(currentPlayingMessageId)
                // playOrPause is called only when this entry's state is PLAYING, so the toggle
                // pauses it; any exception is logged and the reader still opens.
                if (audioInfo != null && audioInfo.playState == AudioPlayerManager.PlayState.PLAYING) {
                    // 如果正在播放，则暂停
                    audioManager.playOrPause(this, currentPlayingMessageId, audioInfo.audioUrl, audioInfo.duration)
                    FileLogger.d(TAG, "已暂停聊天页面音频播放")
                }
            } else {
                FileLogger.d(TAG, "进入TextReaderActivity，当前没有音频在播放")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "暂停聊天页面音频播放异常: ${e.message}")
        }
        
        val btnBack: ImageView = findViewById(R.id.btnBack)
        val tvTitle: TextView = findViewById(R.id.tvTitle)
        val tvTime: TextView = findViewById(R.id.tvTime)
        
        btnBack.setOnClickListener {
            finish()
        }
        
        val tvContent: TextView = findViewById(R.id.tvContent)
        val ivImage: ImageView = findViewById(R.id.ivImage)
        val playerView: PlayerView = findViewById(R.id.playerView)
        val videoContainer: android.view.View = findViewById(R.id.videoContainer)
        val ivVideoThumbnail: ImageView = findViewById(R.id.ivVideoThumbnail)
        val contentScroll: ScrollView = findViewById(R.id.contentScroll)
        val btnLocateMessage: Button = findViewById(R.id.btnLocateMessage)
        
        // 名片相关控件
        val cardContainer: LinearLayout = findViewById(R.id.cardContainerReader)
        val ivCardAvatar: ImageView = findViewById(R.id.ivCardAvatarReader)
        val tvCardNickname: TextView = findViewById(R.id.tvCardNicknameReader)
        val tvCardHint: TextView = findViewById(R.id.tvCardHintReader)
        val cardDivider: android.view.View = findViewById(R.id.cardDividerReader)
        val tvCardLabel: TextView = findViewById(R.id.tvCardLabelReader)
        
        // 合并相关控件
        val mergeDivider: android.view.View = findViewById(R.id.mergeDividerReader)
        val mergeItemsContainer: LinearLayout = findViewById(R.id.mergeItemsContainerReader)
        val rvMergeItems: RecyclerView = findViewById(R.id.rvMergeItemsReader)
        
        // 音频相关控件
        val audioContainer: LinearLayout = findViewById(R.id.audioContainer)
        val ivAudioIcon: ImageView = findViewById(R.id.ivAudioIcon)
        val tvAudioDuration: TextView = findViewById(R.id.tvAudioDuration)
        val btnPlayPause: ImageButton = findViewById(R.id.btnPlayPause)
        val seekBarAudio: SeekBar = findViewById(R.id.seekBarAudio)
        val tvCurrentTime: TextView = findViewById(R.id.tvCurrentTime)
        val tvTotalTime: TextView = findViewById(R.id.tvTotalTime)
        
        // Text extras default to empty so isNotEmpty checks work; the media URLs stay nullable and
        // are tested with isNullOrEmpty.
        val text = intent.getStringExtra(EXTRA_TEXT) ?: ""
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val time = intent.getStringExtra(EXTRA_TIME) ?: ""
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID) ?: ""
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: ""
        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL)
        val thumbnailUrl = intent.getStringExtra(EXTRA_THUMBNAIL_URL)
        val audioUrl = intent.getStringExtra(EXTRA_AUDIO_URL)
        // Seconds; an absent extra gives 0, which shows as "0:00" total until the player reports a
        // duration.
        val audioDuration = intent.getIntExtra(EXTRA_AUDIO_DURATION, 0)
        val mergeListId = intent.getStringExtra(EXTRA_MERGE_LIST_ID)
        // 兼容两种名片参数的key
        val cardUserId = intent.getStringExtra(EXTRA_CARD_USER_ID) ?: intent.getStringExtra("card_user_id")
        val cardNickname = intent.getStringExtra(EXTRA_CARD_NICKNAME) ?: intent.getStringExtra("card_nickname")
        val cardAvatarUrl = intent.getStringExtra(EXTRA_CARD_AVATAR_URL) ?: intent.getStringExtra("card_face_url")
        
        if (title.isNotEmpty()) {
            tvTitle.text = title
            tvTitle.visibility = android.view.View.VISIBLE
        } else {
            tvTitle.visibility = android.view.View.GONE
        }
        
        if (time.isNotEmpty()) {
            tvTime.text = time
            tvTime.visibility = android.view.View.VISIBLE
        } else {
            tvTime.visibility = android.view.View.GONE
        }
        
        // Gravity is chosen from the original text here, before any branch replaces it with the
        // empty-content placeholder.
        tvContent.text = text
        
        // 根据文本内容长度调整显示方式
        adjustTextDisplayForContent(text, tvContent)
        
        // 调试：检查接收到的参数
        FileLogger.d(TAG, "=== 媒体显示调试信息 ===")
        FileLogger.d(TAG, "imageUrl: '$imageUrl'")
        FileLogger.d(TAG, "thumbnailUrl: '$thumbnailUrl'")
        FileLogger.d(TAG, "text: '$text'")
        FileLogger.d(TAG, "imageUrl.isNullOrEmpty(): ${imageUrl.isNullOrEmpty()}")
        if (!imageUrl.isNullOrEmpty()) {
            FileLogger.d(TAG, "imageUrl.contains('.mp4'): ${imageUrl.contains(".mp4", ignoreCase = true)}")
            FileLogger.d(TAG, "imageUrl.contains('video'): ${imageUrl.contains("video", ignoreCase = true)}")
        }
        
        // 判断消息类型并配置UI
        val isCard = !cardUserId.isNullOrEmpty()
        // A merge screen is chosen either by the explicit flag or by a non-empty holder list ID.
        val isMerger = intent.getBooleanExtra(EXTRA_IS_MERGER, false) || !mergeListId.isNullOrEmpty()

        // Reset on every create so polling is enabled only if the chat-style merge branch sets the
        // adapter and flag again.
        mergeMessageId = messageId.takeIf { it.isNotEmpty() }
        mergeConversationId = conversationId.takeIf { it.isNotEmpty() }
        mergeListHolderId = mergeListId
        shouldRefreshMergerMessages = false
        mergeChatAdapter = null
        
        // Branch priority: card, then merge, then audio, then video, then image, then text. For
        // example, extras holding both a card user ID and an audio URL show only the card.
        if (isCard) {
            // 名片消息条件：显示名片UI + 隐藏其他内容
            FileLogger.d(TAG, "✅ 匹配名片消息条件，显示名片")
            
            cardContainer.visibility = View.VISIBLE
            cardDivider.visibility = View.VISIBLE
            tvCardLabel.visibility = View.VISIBLE
            tvCardLabel.text = "个人名片"
            
            // 隐藏其他内容
            ivImage.visibility = View.GONE
            videoContainer.visibility = View.GONE
            audioContainer.visibility = View.GONE
            tvContent.visibility = View.GONE
            
            // 设置名片信息 - 优先使用备注名
            val remarkName = FriendUtils.getRemarkName(cardUserId ?: "")
            // Name priority: friend remark, then card nickname, then user ID, then a fixed
            // placeholder.
            val displayName = if (!remarkName.isNullOrEmpty()) remarkName
                else if (!cardNickname.isNullOrEmpty()) cardNickname
                else if (!cardUserId.isNullOrEmpty()) cardUserId
                else "昵称"
            tvCardNickname.text = displayName
            tvCardHint.text = "点击查看资料"
            
            // 加载头像
            val finalAvatarUrl = cardAvatarUrl?.trim() ?: ""
            // Blank URLs and URLs ending in .gif (any case) are not loaded; the placeholder is
            // shown instead.
            if (finalAvatarUrl.isNotEmpty() && !finalAvatarUrl.endsWith(".gif", ignoreCase = true)) {
                val imageLoader = Coil.imageLoader(ivCardAvatar.context)
                val request = ImageRequest.Builder(ivCardAvatar.context)
                    .data(finalAvatarUrl)
                    .target(ivCardAvatar)
                    .transformations(CircleCropTransformation())
                    .placeholder(R.drawable.bg_avatar_placeholder)
                    .error(R.drawable.bg_avatar_placeholder)
                    .build()
                imageLoader.enqueue(request)
            } else {
                ivCardAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
            }
            
            // 名片点击跳转到用户资料页
            cardContainer.setOnClickListener {
                try {
                    // A card whose ID equals the logged-in account opens the QR page. With no
                    // current user or an empty account, it always opens UserInfoActivity.
                    // Exceptions are swallowed, so a failed click does nothing.
                    val currentUser = UserManager.getCurrentUser(this)
                    val mine = currentUser?.account
                    val targetId = cardUserId ?: ""
                    
                    if (!mine.isNullOrEmpty() && mine == targetId) {
                        // 如果是自己的名片，跳转到二维码页面
                        val intent = Intent(this, MyQrCodeActivity::class.java)
                        startActivity(intent)
                    } else {
                        // 否则跳转到用户资料页面
                        val intent = Intent(this, UserInfoActivity::class.java)
                        intent.putExtra("extra_account", targetId)
                        startActivity(intent)
                    }
                } catch (_: Exception) {}
            }
            
        } else if (isMerger) {
            // 合并消息条件：有子消息时复用MergeChatAdapter按聊天样式渲染，否则显示摘要列表
            FileLogger.d(TAG, "✅ 匹配合并消息条件，按聊天样式或摘要列表渲染")
            
            // 隐藏媒体和名片
            ivImage.visibility = View.GONE
            videoContainer.visibility = View.GONE
            audioContainer.visibility = View.GONE
            cardContainer.visibility = View.GONE
            cardDivider.visibility = View.GONE
            tvCardLabel.visibility = View.GONE
            
            // Sub-messages come from the forward holder or the merger cache, whichever has more;
            // null means neither had any.
            val mergedSubMessages = resolveMergedSubMessages()
            if (!mergedSubMessages.isNullOrEmpty()) {
                contentScroll.visibility = View.GONE
                tvContent.visibility = View.GONE
                mergeDivider.visibility = View.VISIBLE
                mergeItemsContainer.visibility = View.GONE
                rvMergeItems.visibility = View.VISIBLE
                // Switching the flag on here matters because onResume runs after onCreate and
                // starts the 3 s polling from it.
                rvMergeItems.layoutManager = LinearLayoutManager(this)
                val currentUser = UserManager.getCurrentUser(this)
                val currentUserAccount = currentUser?.account ?: ""
                mergeChatAdapter = MergeChatAdapter(mergedSubMessages, currentUserAccount)
                rvMergeItems.adapter = mergeChatAdapter
                shouldRefreshMergerMessages = true
            } else {
                // Summary fallback: split into lines, trim, drop blanks; e.g. "A: hi\n\n B: yo "
                // becomes ["A: hi", "B: yo"]; if nothing is left, the placeholder text is shown.
                val messages = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
                if (messages.isEmpty()) {
                    contentScroll.visibility = View.VISIBLE
                    tvContent.text = "暂无内容"
                    tvContent.visibility = View.VISIBLE
                    mergeDivider.visibility = View.GONE
                    mergeItemsContainer.visibility = View.GONE
                    rvMergeItems.visibility = View.GONE
                } else {
                    contentScroll.visibility = View.GONE
                    tvContent.visibility = View.GONE
                    mergeDivider.visibility = View.VISIBLE
                    mergeItemsContainer.visibility = View.GONE
                    rvMergeItems.visibility = View.VISIBLE
                    rvMergeItems.layoutManager = LinearLayoutManager(this)
                    rvMergeItems.adapter = MergeSummaryAdapter(messages)
                }
            }
            
        } else if (!audioUrl.isNullOrEmpty()) {
            // 音频消息条件：显示音频UI + 隐藏其他内容
            contentScroll.visibility = View.VISIBLE
            FileLogger.d(TAG, "✅ 匹配音频消息条件，显示音频播放器")
            
            // The audio controls sit inside the scroll view, which is made visible just above.
            audioContainer.visibility = View.VISIBLE
            
            ivImage.visibility = View.GONE
            videoContainer.visibility = View.GONE
            tvContent.visibility = View.GONE
            
            // 设置音频时长显示
            this.audioDuration = audioDuration * 1000L // 转换为毫秒
            tvAudioDuration.text = "语音消息 (${audioDuration}\")"
            // The field now holds milliseconds, e.g. 12 s → 12000 → "0:12". The label above keeps
            // the seconds from the extra and is not updated when the player later reports its real
            // duration.
            tvTotalTime.text = formatTime(this.audioDuration)
            tvCurrentTime.text = "0:00"
            
            // 设置音频播放器
            setupAudioPlayer(audioUrl, btnPlayPause, seekBarAudio, tvCurrentTime, tvTotalTime)
            
        } else if (!imageUrl.isNullOrEmpty() && 
                   (imageUrl.contains(".mp4", ignoreCase = true) || 
                    imageUrl.contains("video", ignoreCase = true))) {
            // 视频消息条件：显示视频UI，隐藏图片UI和名片UI
            contentScroll.visibility = View.VISIBLE
            FileLogger.d(TAG, "✅ 匹配视频消息条件，显示视频播放器")
            
            // Video is detected only by substring: a URL containing ".mp4" or "video", ignoring
            // case (e.g. "clip.MP4"), takes this branch instead of the image branch.
            videoContainer.visibility = View.VISIBLE
            ivImage.visibility = View.GONE
            tvContent.visibility = View.GONE
            
            // Before layout these sizes are usually 0; the posted runnable logs the player size
            // again after the pending layout pass.
            FileLogger.d(TAG, "videoContainer.visibility = ${videoContainer.visibility}")
            FileLogger.d(TAG, "videoContainer.width = ${videoContainer.width}, height = ${videoContainer.height}")
            
            // 布局完成后记录播放器尺寸
            videoContainer.post {
                FileLogger.d(TAG, "playerView.width = ${playerView.width}, height = ${playerView.height}")
                FileLogger.d(TAG, "playerView.visibility = ${playerView.visibility}")
            }
            

            
            // 隐藏视频缩略图，直接显示PlayerView
            ivVideoThumbnail.visibility = View.GONE
            
            // 初始化ExoPlayer
            exoPlayer = ExoPlayer.Builder(this).build()
            // The player is created and attached immediately, but its media item is set later from
            // the coroutine below.
            playerView.player = exoPlayer
            
            // 控制器1秒后自动隐藏
            playerView.setControllerShowTimeoutMs(1000)
            
            // 视频加载：优先使用缓存
            lifecycleScope.launch(Dispatchers.IO) {
                // Cache lookup runs on the IO dispatcher; player calls switch back to Main, the
                // thread the ExoPlayer was built on.
                val cacheManager = VideoCacheManager.getInstance(this@TextReaderActivity)
                
                // 首先检查是否有缓存
                val cachedPath = cacheManager.getCachedVideoPath(imageUrl)
                
                withContext(Dispatchers.Main) {
                    // A cached file is played from a file URI; otherwise the original URL is
                    // streamed.
                    val videoUri = if (cachedPath != null) {
                        // 使用缓存文件
                        FileLogger.d(TAG, "🎬 使用缓存视频: $cachedPath")
                        Uri.fromFile(File(cachedPath))
                    } else {
                        // 使用原始URL开始加载
                        FileLogger.d(TAG, "🌐 从网络加载视频: $imageUrl")
                        Uri.parse(imageUrl)
                    }
                    
                    val mediaItem = MediaItem.fromUri(videoUri)
                    
                    // This block runs on the main thread only after onCreate returns, so the
                    // listener added below is already attached when the media is set.
                    exoPlayer?.setMediaItem(mediaItem)
                    exoPlayer?.prepare()
                    
                    FileLogger.d(TAG, "✅ ExoPlayer 初始化完成，视频已准备播放")
                    
                    // 如果当前用的是网络URL，开始后台缓存
                    if (cachedPath == null) {
                        // Background caching starts only when no cache existed. A returned path
                        // equal to the input URL is treated as "no cached file" and playback stays
                        // on the network source.
                        lifecycleScope.launch(Dispatchers.IO) {
                            val newCachedPath = cacheManager.cacheVideoAsync(imageUrl)
                            if (newCachedPath != imageUrl) {
                                FileLogger.d(TAG, "🎬 视频缓存完成: $newCachedPath")
                                // 缓存完成后将播放源切换为缓存文件
                                withContext(Dispatchers.Main) {
                                    val cachedMediaItem = MediaItem.fromUri(Uri.fromFile(File(newCachedPath)))
                                    // The current position is read on Main and passed to
                                    // setMediaItem, so switching to the cached file resumes at the
                                    // same point; prepare is needed again after replacing the
                                    // item.
                                    val resumePosition = exoPlayer?.currentPosition ?: 0L
                                    exoPlayer?.setMediaItem(cachedMediaItem, resumePosition)
                                    exoPlayer?.prepare()
                                }
                            }
                        }
                    }
                }
            }
            
            // 添加播放器监听器
            exoPlayer?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            FileLogger.d(TAG, "⏸️ ExoPlayer 空闲状态")
                        }
                        Player.STATE_BUFFERING -> {
                            FileLogger.d(TAG, "🔄 ExoPlayer 缓冲中...")
                        }
                        Player.STATE_READY -> {
                            FileLogger.d(TAG, "🎬 ExoPlayer 准备完成，可以播放")
                        }
                        Player.STATE_ENDED -> {
                            FileLogger.d(TAG, "✅ ExoPlayer 播放完成")
                        }
                    }
                }
                
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    super.onIsPlayingChanged(isPlaying)
                    // The controller hides as soon as playback starts and reappears on pause or
                    // end, on top of the 1000 ms auto-hide timeout.
                    if (isPlaying) {
                        // 开始播放时隐藏控制器
                        playerView.hideController()
                        FileLogger.d(TAG, "🎬 播放开始，立即隐藏控制器")
                    } else {
                        // 暂停或播放结束时显示控制器
                        playerView.showController()
                        FileLogger.d(TAG, "⏸️ 播放暂停，显示控制器")
                    }
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Fires once the decoder knows the frame size; the view height is then
                    // recomputed from the aspect ratio.
                    super.onVideoSizeChanged(videoSize)
                    // 根据视频实际尺寸调整播放器大小
                    adjustPlayerViewSize(videoSize.width, videoSize.height)
                }

                override fun onPlayerError(error: PlaybackException) {
                    FileLogger.d(TAG, "❌ ExoPlayer 播放错误: ${error.message}")
                    error.printStackTrace()
                }
            })
            
            if (text.isEmpty()) {
                tvContent.visibility = View.GONE
            }

            
        } else if (!imageUrl.isNullOrEmpty()) {
            // 图片消息条件：显示图片UI
            contentScroll.visibility = View.VISIBLE
            FileLogger.d(TAG, "✅ 匹配图片消息条件，显示图片")
            
            // Coil loads into ivImage with the same placeholder for loading and error; the caption
            // is hidden only when the text is empty.
            ivImage.visibility = View.VISIBLE
            videoContainer.visibility = View.GONE
            
            val imageLoader = Coil.imageLoader(ivImage.context)
            val request = ImageRequest.Builder(ivImage.context)
                .data(imageUrl)
                .target(ivImage)
                .placeholder(R.drawable.bg_media_placeholder)
                .error(R.drawable.bg_media_placeholder)
                .build()
            imageLoader.enqueue(request)
            
            if (text.isEmpty()) {
                tvContent.visibility = View.GONE
            }
            
        } else {
            // 纯文本消息条件：显示文本UI + 隐藏媒体UI和名片UI
            contentScroll.visibility = View.VISIBLE
            // Plain text: empty text shows a placeholder instead of a blank screen.
            FileLogger.d(TAG, "✅ 匹配纯文本消息条件，显示文本内容")
            
            ivImage.visibility = View.GONE
            videoContainer.visibility = View.GONE
            audioContainer.visibility = View.GONE
            
            if (text.isEmpty()) {
                tvContent.text = "暂无内容"
                tvContent.visibility = View.VISIBLE
            } else {
                tvContent.visibility = View.VISIBLE
            }
        }
        
        // Shown in every mode whenever a message ID exists. The result carries both IDs with
        // RESULT_OK; conversationId may be an empty string.
        if (messageId.isNotEmpty()) {
            FileLogger.d(TAG, "显示定位按钮 - messageId: $messageId, conversationId: $conversationId")
            btnLocateMessage.visibility = View.VISIBLE
            btnLocateMessage.setOnClickListener {
                FileLogger.d(TAG, "定位按钮被点击 - messageId: $messageId, conversationId: $conversationId")
                val resultIntent = Intent()
                resultIntent.putExtra(EXTRA_MESSAGE_ID, messageId)
                resultIntent.putExtra(EXTRA_CONVERSATION_ID, conversationId)
                FileLogger.d(TAG, "调用setResult - resultCode: ${android.app.Activity.RESULT_OK}")
                setResult(android.app.Activity.RESULT_OK, resultIntent)
                FileLogger.d(TAG, "调用finish()结束Activity")
                finish()
            }
        } else {
            FileLogger.d(TAG, "messageId为空，隐藏定位按钮")
            btnLocateMessage.visibility = View.GONE
        }
    }
    
    /**
     * 根据视频尺寸调整PlayerView大小
     */
    private fun adjustPlayerViewSize(videoWidth: Int, videoHeight: Int) {
        // Zero or negative sizes are ignored. Width is left to the layout and only the height is
        // set: screenWidth / aspect, capped at 70% of screen height.
        if (videoWidth > 0 && videoHeight > 0) {
            val playerView: PlayerView = findViewById(R.id.playerView)
            val layoutParams = playerView.layoutParams
            
            // 获取屏幕尺寸
            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            
            // 计算视频宽高比
            val videoAspectRatio = videoWidth.toFloat() / videoHeight.toFloat()
            
            // 宽度为屏幕宽度，高度按比例计算
            val displayHeight = (screenWidth / videoAspectRatio).toInt()
            
            // 确保高度不超过屏幕高度的70%
            val maxHeight = (screenHeight * 0.7).toInt()
            // E.g. on a 1080x2400 screen, 1920x1080 video gives 1080/1.778 = 607 px (under the
            // 1680 cap), while 1080x1920 video gives 1920 and is capped to 1680.
            val finalHeight = if (displayHeight > maxHeight) maxHeight else displayHeight
            
            layoutParams.height = finalHeight
            playerView.layoutParams = layoutParams
            
            FileLogger.d(TAG, "📐 调整播放器尺寸: 视频${videoWidth}x${videoHeight}, 屏幕宽度${screenWidth}, 计算高度${displayHeight}, 最终高度${finalHeight}")
        }
    }

    /**
     * 根据文本内容长度调整TextView的显示方式
     * 短文本：居中显示
     * 长文本：左对齐显示
     */
    private fun adjustTextDisplayForContent(text: String, textView: TextView) {
        // 超过100字符且多于3行视为长文本
        val isLongText = text.length > 100 && text.lines().size > 3
        
        // Both conditions are required: 150 characters on one line, or four lines of 10
        // characters, still count as short and are centered.
        if (isLongText) {
            // 长文本：左上对齐
            textView.gravity = Gravity.START or Gravity.TOP
            FileLogger.d(TAG, "📝 长文本内容，设置为左对齐显示")
        } else {
            // 短文本：居中显示
            textView.gravity = Gravity.CENTER
            FileLogger.d(TAG, "📝 短文本内容，设置为居中显示")
        }
    }
    
    /**
     * 设置音频播放器
     */
    private fun setupAudioPlayer(audioUrl: String, btnPlayPause: ImageButton, 
                                seekBar: SeekBar, tvCurrentTime: TextView, tvTotalTime: TextView) {
        
        // 初始化音频播放器
        audioPlayer = ExoPlayer.Builder(this).build()
        // The player is prepared at once but not started; playback waits for the button.
        val mediaItem = MediaItem.fromUri(Uri.parse(audioUrl))
        audioPlayer?.setMediaItem(mediaItem)
        audioPlayer?.prepare()
        
        // 播放/暂停按钮点击事件
        btnPlayPause.setOnClickListener {
            // The flag flips immediately on click; onIsPlayingChanged resyncs it and the icon when
            // the player actually changes state.
            if (isAudioPlaying) {
                audioPlayer?.pause()
                btnPlayPause.setImageResource(R.drawable.ic_play_arrow)
                isAudioPlaying = false
            } else {
                audioPlayer?.play()
                btnPlayPause.setImageResource(R.drawable.ic_pause)
                isAudioPlaying = true
            }
        }
        
        // 进度条拖动事件
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress is treated as a percentage of audioDuration; e.g. 25 with 12000 ms
                    // seeks to 3000 ms. Only user drags seek, so updates from the progress loop do
                    // not feed back into seeking.
                    val position = (progress * audioDuration) / 100
                    audioPlayer?.seekTo(position)
                    tvCurrentTime.text = formatTime(position)
                }
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        // 播放状态监听
        audioPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        FileLogger.d(TAG, "🎵 音频播放器准备完成")
                        // 获取实际音频时长
                        val duration = audioPlayer?.duration ?: 0L
                        // A non-positive duration (unknown) keeps the value derived from the
                        // extra.
                        if (duration > 0) {
                            this@TextReaderActivity.audioDuration = duration
                            tvTotalTime.text = formatTime(this@TextReaderActivity.audioDuration)
                        }
                    }
                    Player.STATE_ENDED -> {
                        FileLogger.d(TAG, "🎵 音频播放完成")
                        // At the end, the UI returns to the start: play icon, bar at 0, "0:00",
                        // and the loop stopped.
                        btnPlayPause.setImageResource(R.drawable.ic_play_arrow)
                        isAudioPlaying = false
                        seekBar.progress = 0
                        tvCurrentTime.text = "0:00"
                        stopProgressUpdate()
                    }
                }
            }
             
             override fun onIsPlayingChanged(isPlaying: Boolean) {
                 // This is the single place that starts or stops the progress loop as playback
                 // actually begins or halts.
                 isAudioPlaying = isPlaying
                 if (isPlaying) {
                     btnPlayPause.setImageResource(R.drawable.ic_pause)
                     startProgressUpdate(seekBar, tvCurrentTime)
                 } else {
                     btnPlayPause.setImageResource(R.drawable.ic_play_arrow)
                     stopProgressUpdate()
                 }
             }
         })
     }
     
     /**
      * 开始进度更新
      */
     private fun startProgressUpdate(seekBar: SeekBar, tvCurrentTime: TextView) {
         // Any previous loop is stopped first so repeated play events do not run two loops on the
         // same bar.
         stopProgressUpdate()
         progressHandler = Handler(mainLooper)
         progressRunnable = object : Runnable {
             override fun run() {
                 audioPlayer?.let { player ->
                     val currentPosition = player.currentPosition
                     // E.g. 4500 ms of 12000 ms gives 37; a zero duration gives 0 rather than
                     // dividing by zero.
                     val progress = if (audioDuration > 0) (currentPosition * 100 / audioDuration).toInt() else 0
                     seekBar.progress = progress
                     tvCurrentTime.text = formatTime(currentPosition)
                     
                     if (player.isPlaying) {
                         // The loop reschedules every 100 ms only while playing, so it ends by
                         // itself once playback stops.
                         progressHandler?.postDelayed(this, 100)
                     }
                 }
             }
         }
         progressHandler?.post(progressRunnable!!)
     }
     
     /**
      * 停止进度更新
      */
    private fun stopProgressUpdate() {
        // Removes any pending tick before dropping the references, so no queued run touches the
        // views afterwards.
        progressRunnable?.let { progressHandler?.removeCallbacks(it) }
        progressRunnable = null
        progressHandler = null
    }

    override fun onDestroy() {
        // Polling is cancelled before teardown; then the progress loop is stopped and both players
        // are released and nulled.
        stopMergerRefresh()
        super.onDestroy()
        // 停止进度更新
        stopProgressUpdate()
        // 释放ExoPlayer资源
        exoPlayer?.release()
        exoPlayer = null
        // 释放音频播放器资源
        audioPlayer?.release()
        audioPlayer = null
        FileLogger.d(TAG, "🗑️ ExoPlayer 资源已释放")
    }

    override fun onPause() {
        super.onPause()
        // Polling and both players stop while the screen is not visible; onResume restarts polling
        // but not playback.
        stopMergerRefresh()
        // 暂停 ExoPlayer
        exoPlayer?.pause()
        // 暂停音频播放
        audioPlayer?.pause()
        // 停止进度更新
        stopProgressUpdate()
    }
    
    override fun onResume() {
        super.onResume()
        try {
            // When this returns true, the reader closes before any polling restarts; failures are
            // ignored and the screen stays open.
            val shouldExit = ConversationEvents.consumeReaderShouldExit()
            if (shouldExit) {
                finish()
                return
            }
        } catch (_: Exception) {}

        // Only the chat-style merge screen set this flag, so other modes never poll.
        if (shouldRefreshMergerMessages) {
            startMergerRefresh()
        }
    }

    private fun resolveMergedSubMessages(): List<Message>? {
        // A holder failure counts as no data, so the cache can still supply the messages.
        val fromHolder = try {
            ForwardMessageListHolder.take(mergeListHolderId)
        } catch (_: Exception) {
            null
        }
        val fromCache = MergerMessageSource.get(mergeMessageId)
        // Both non-empty: the larger list wins, and a tie goes to the holder (e.g. holder 5, cache
        // 7 gives the cache). Only one non-empty: that one. Neither: null.
        val source = when {
            !fromHolder.isNullOrEmpty() && !fromCache.isNullOrEmpty() -> {
                if (fromHolder.size >= fromCache.size) fromHolder else fromCache
            }
            fromHolder.isNullOrEmpty() -> if (fromCache.isNullOrEmpty()) null else fromCache
            else -> fromHolder
        }
        if (!source.isNullOrEmpty()) {
            FileLogger.d(TAG, "合并子消息渲染数据 size=${source.size} holder=${fromHolder?.size ?: 0} cached=${fromCache?.size ?: 0}")
        }
        return source
    }

    private fun startMergerRefresh() {
        // Requires the chat-style adapter and skips if a loop is already active, so repeated
        // resumes do not stack loops.
        if (!shouldRefreshMergerMessages || mergeChatAdapter == null) return
        if (mergerRefreshJob?.isActive == true) return
        // The first refresh runs at once, then every 3000 ms on Main until the job is cancelled.
        mergerRefreshJob = lifecycleScope.launch(Dispatchers.Main) {
            while (isActive) {
                refreshMergerMessages()
                delay(3000)
            }
        }
    }

    private fun stopMergerRefresh() {
        mergerRefreshJob?.cancel()
        mergerRefreshJob = null
    }

    private fun refreshMergerMessages() {
        // Two steps: refill from local sources right away, then ask history for a newer copy.
        val adapter = mergeChatAdapter ?: return
        val source = resolveMergedSubMessages()
        if (!source.isNullOrEmpty()) {
            adapter.replaceMessages(source)
        } else {
            adapter.refresh()
        }

        // A non-empty history result is cached under the merger ID, so later local reads in
        // resolveMergedSubMessages see it, and it also replaces the adapter's list.
        fetchLatestMergerSubMessagesFromHistory { freshSource ->
            if (!freshSource.isNullOrEmpty()) {
                mergeMessageId?.takeIf { it.isNotEmpty() }?.let { mergerId ->
                    MergerMessageSource.cache(mergerId, freshSource)
                }
                // Posted to the UI thread so the adapter is touched on the main thread, whichever
                // thread the SDK callback uses.
                runOnUiThread {
                    mergeChatAdapter?.replaceMessages(freshSource)
                }
            }
        }
    }

    private fun fetchLatestMergerSubMessagesFromHistory(callback: (List<Message>?) -> Unit) {
        val conversationId = mergeConversationId
        val mergerMessageId = mergeMessageId
        // Both IDs are needed to find the merge message in history; without them the callback gets
        // null at once.
        if (conversationId.isNullOrEmpty() || mergerMessageId.isNullOrEmpty()) {
            callback(null)
            return
        }
        // While a request is in flight, later ticks get null and keep the locally refreshed list.
        if (isRefreshingMergerFromHistory) {
            callback(null)
            return
        }
        isRefreshingMergerFromHistory = true
        OpenIMInitializer.getAdvancedHistoryMessageList(
            object : OnBase<List<AdvancedMessage>> {
                override fun onSuccess(data: List<AdvancedMessage>?) {
                    // Pages and each page's messages are scanned in reverse, and the first
                    // matching ID with the merge type wins. return@forEach only skips an element,
                    // so the found flag stops any later match from overwriting it.
                    var latestSource: List<Message>? = null
                    var found = false
                    (data ?: emptyList())
                        .asReversed()
                        .forEach { message ->
                            if (found) return@forEach
                            (message.messageList ?: emptyList())
                                .asReversed()
                                .forEach { child ->
                                    if (found) return@forEach
                                    // 107 为合并消息类型
                                    if (child.clientMsgID == mergerMessageId &&
                                        child.contentType == 107
                                    ) {
                                        latestSource = child.mergeElem?.multiMessage
                                        found = true
                                    }
                                }
                        }
                    // The flag is cleared before calling back so the next tick may query again; a
                    // missing match yields null.
                    isRefreshingMergerFromHistory = false
                    callback(latestSource)
                }

                override fun onError(code: Int, error: String?) {
                    isRefreshingMergerFromHistory = false
                    callback(null)
                }
            },
            conversationId,
            null,
            100,
            0
        )
    }
    
    /**
     * 格式化时间显示
     */
    private fun formatTime(timeMs: Long): String {
        // Whole seconds only, and minutes do not wrap into hours: 75500 ms → "1:15", 3725000 ms →
        // "62:05".
        val totalSeconds = (timeMs / 1000).toInt()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        // String.format without a locale uses the device default locale.
        return String.format("%d:%02d", minutes, seconds)
    }
}
