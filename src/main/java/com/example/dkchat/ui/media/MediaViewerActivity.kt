package com.example.dkchat.ui.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.example.dkchat.databinding.ActivityMediaViewerBinding
import com.example.dkchat.forward.ForwardMessageActivity
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.utils.ToastUtils
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 全屏查看图片/视频：左右滑动、静音、保存、发送、涂鸦/马赛克、裁剪
 */
class MediaViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMediaViewerBinding
    private lateinit var pagerAdapter: MediaPagerAdapter
    var mediaItems: List<MediaItem> = emptyList()
        private set
    var currentPosition = 0
        private set
    private var isPreviewMode = false
    private var muted = true
    private var toolbarsVisible = true
    private var brushOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMediaViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        @Suppress("DEPRECATION")
        mediaItems = (if (Build.VERSION.SDK_INT >= 33) intent.getParcelableArrayListExtra(EXTRA_MEDIA_ITEMS, MediaItem::class.java)
        else intent.getParcelableArrayListExtra(EXTRA_MEDIA_ITEMS)).orEmpty()
        if (mediaItems.isEmpty()) {
            finish()
            return
        }
        isPreviewMode = intent.getBooleanExtra(EXTRA_PREVIEW_MODE, false)
        currentPosition = intent.getIntExtra(EXTRA_CURRENT_INDEX, 0).coerceIn(0, mediaItems.size - 1)
        pagerAdapter = MediaPagerAdapter(this, mediaItems)
        binding.viewPager.setAdapter(pagerAdapter)
        binding.viewPager.setCurrentItem(currentPosition, false)
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (position == currentPosition) return
                (pagerAdapter.getFragment(currentPosition) as? MediaFragment)?.setActive(false)
                currentPosition = position
                setBrush(false)
                updatePage()
            }
        })
        binding.btnBack.setOnClickListener { exitViewer() }
        binding.btnMute.setOnClickListener {
            muted = !muted
            (pagerAdapter.getFragment(currentPosition) as? MediaFragment)?.setMute(muted)
            binding.btnMute.setImageResource(if (muted) com.example.dkchat.R.drawable.ic_volume_off else com.example.dkchat.R.drawable.ic_volume_up)
        }
        binding.btnSaveLocal.setOnClickListener { saveCurrent() }
        binding.btnSend.setOnClickListener { sendCurrent() }
        binding.btnCrop.setOnClickListener { cropCurrent() }
        binding.btnBrush.setOnClickListener { setBrush(!brushOn, DrawingOverlayView.Mode.LINE) }
        binding.btnMask.setOnClickListener { setBrush(!brushOn, DrawingOverlayView.Mode.DOT_MASK) }
        binding.btnUndo.setOnClickListener { binding.drawingOverlay.undoLastStroke() }
        binding.drawingOverlay.setOnStrokesChangedListener { has -> binding.btnUndo.isEnabled = has }
        binding.seekBrushSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = binding.drawingOverlay.setBrushSize(5f + progress)
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        listOf(Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK).forEach { color ->
            binding.paletteContainer.addView(View(this).apply {
                setBackgroundColor(color)
                layoutParams = android.widget.LinearLayout.LayoutParams(64, 64).apply { marginEnd = 16 }
                setOnClickListener { binding.drawingOverlay.setBrushColor(color) }
            })
        }
        setBrush(intent.getBooleanExtra(EXTRA_AUTO_PLAY, false) && isPreviewMode && mediaItems[currentPosition].type == MediaType.IMAGE)
        updatePage()
    }

    override fun onResume() {
        super.onResume()
        if (ConversationEvents.consumeViewerShouldExit()) finish()
        binding.viewPager.post { (pagerAdapter.getFragment(currentPosition) as? MediaFragment)?.apply { setMute(muted); setActive(true) } }
    }

    private fun updatePage() {
        val item = mediaItems[currentPosition]
        binding.tvPageIndicator.text = "${currentPosition + 1}/${mediaItems.size}"
        binding.tvPageIndicator.visibility = if (mediaItems.size > 1) View.VISIBLE else View.GONE
        binding.tvTitle.text = item.senderName ?: item.title ?: ""
        binding.tvSubtitle.text = if (item.timestamp > 0) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(item.timestamp)) else ""
        val isImage = item.type == MediaType.IMAGE
        binding.btnMute.visibility = if (isImage) View.GONE else View.VISIBLE
        listOf(binding.btnBrush, binding.btnMask, binding.btnCrop).forEach { it.visibility = if (isImage) View.VISIBLE else View.GONE }
        binding.viewPager.post { (pagerAdapter.getFragment(currentPosition) as? MediaFragment)?.apply { setMute(muted); setActive(true) } }
    }

    private fun setBrush(on: Boolean, mode: DrawingOverlayView.Mode = DrawingOverlayView.Mode.LINE) {
        brushOn = on
        binding.drawingOverlay.setBrushMode(mode)
        binding.drawingOverlay.setDrawingEnabled(on)
        binding.drawingOverlay.visibility = if (on) View.VISIBLE else View.GONE
        binding.brushControls.visibility = if (on) View.VISIBLE else View.GONE
        if (!on) binding.drawingOverlay.clearStrokes()
    }

    fun exitViewer() = finish()

    fun toggleToolbars() {
        toolbarsVisible = !toolbarsVisible
        val v = if (toolbarsVisible) View.VISIBLE else View.GONE
        binding.topToolbar.visibility = v
        binding.bottomToolbar.visibility = v
    }

    fun showMediaActionSheet() {
        AlertDialog.Builder(this)
            .setItems(arrayOf("保存到本地", "发送给朋友", "取消")) { _, which ->
                when (which) {
                    0 -> saveCurrent()
                    1 -> sendCurrent()
                }
            }
            .show()
    }

    /** The current page as a local file; an image with strokes is flattened with them. */
    private suspend fun currentFile(): File? = withContext(Dispatchers.IO) {
        val item = mediaItems[currentPosition]
        val ext = if (item.type == MediaType.VIDEO) "mp4" else "jpg"
        val out = File(cacheDir, "viewer_${System.currentTimeMillis()}.$ext")
        try {
            when {
                item.url.startsWith("http://") || item.url.startsWith("https://") -> URL(item.url).openStream().use { i -> out.outputStream().use { i.copyTo(it) } }
                item.url.startsWith("content://") -> contentResolver.openInputStream(Uri.parse(item.url))!!.use { i -> out.outputStream().use { i.copyTo(it) } }
                else -> File(Uri.parse(item.url).path ?: item.url).copyTo(out, overwrite = true)
            }
            out
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun flattenedCurrent(): File? {
        if (!brushOn || binding.drawingOverlay.getStrokes().isEmpty()) return currentFile()
        val page = binding.viewPager
        val bitmap = Bitmap.createBitmap(page.width.coerceAtLeast(1), page.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        page.draw(canvas)
        binding.drawingOverlay.draw(canvas)
        return withContext(Dispatchers.IO) {
            File(cacheDir, "viewer_edit_${System.currentTimeMillis()}.jpg").also { f ->
                f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
        }
    }

    private fun saveCurrent() {
        lifecycleScope.launch {
            val file = flattenedCurrent()
            if (file == null) {
                ToastUtils.showToast(this@MediaViewerActivity, "保存失败")
                return@launch
            }
            val saved = withContext(Dispatchers.IO) {
                try {
                    val dir = File(Environment.getExternalStoragePublicDirectory(
                        if (mediaItems[currentPosition].type == MediaType.VIDEO) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                    ), "DKChat").apply { mkdirs() }
                    file.copyTo(File(dir, file.name), overwrite = true)
                } catch (e: Exception) {
                    null
                }
            }
            ToastUtils.showToast(this@MediaViewerActivity, if (saved != null) "已保存到相册" else "保存失败")
        }
    }

    private fun sendCurrent() {
        lifecycleScope.launch {
            val file = flattenedCurrent()
            if (file == null || mediaItems[currentPosition].type != MediaType.IMAGE) {
                ToastUtils.showToast(this@MediaViewerActivity, "仅支持发送图片")
                return@launch
            }
            startActivity(Intent(this@MediaViewerActivity, ForwardMessageActivity::class.java).putExtra(ForwardMessageActivity.EXTRA_IMAGE_PATH, file.absolutePath))
        }
    }

    private fun cropCurrent() {
        lifecycleScope.launch {
            val file = flattenedCurrent() ?: return@launch
            val output = Uri.fromFile(File(cacheDir, "crop_${System.currentTimeMillis()}.jpg"))
            startActivityForResult(
                Intent(this@MediaViewerActivity, UCropActivity::class.java)
                    .putExtra(UCrop.EXTRA_INPUT_URI, Uri.fromFile(file))
                    .putExtra(UCrop.EXTRA_OUTPUT_URI, output),
                UCrop.REQUEST_CROP
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            val uri = data?.let { UCrop.getOutput(it) } ?: return
            val item = mediaItems[currentPosition].copy(url = uri.toString())
            mediaItems = mediaItems.toMutableList().also { it[currentPosition] = item }
            pagerAdapter.setItems(mediaItems)
            binding.viewPager.setCurrentItem(currentPosition, false)
        }
    }

    companion object {
        private const val EXTRA_MEDIA_ITEMS = "extra_media_items"
        private const val EXTRA_CURRENT_INDEX = "extra_current_index"
        private const val EXTRA_PREVIEW_MODE = "extra_preview_mode"
        private const val EXTRA_AUTO_PLAY = "extra_auto_play"
        const val EXTRA_PARENT_MERGE_ID = "extra_parent_merge_id"

        /** [conversationId] is what the merged-record reader passes: the id of the merge message the media came from. */
        fun start(
            context: Context,
            mediaList: List<MediaItem>,
            currentIndex: Int = 0,
            isPreviewMode: Boolean = false,
            autoPlay: Boolean = false,
            conversationId: String? = null
        ) {
            context.startActivity(
                Intent(context, MediaViewerActivity::class.java)
                    .putParcelableArrayListExtra(EXTRA_MEDIA_ITEMS, ArrayList(mediaList))
                    .putExtra(EXTRA_CURRENT_INDEX, currentIndex)
                    .putExtra(EXTRA_PREVIEW_MODE, isPreviewMode)
                    .putExtra(EXTRA_AUTO_PLAY, autoPlay)
                    .putExtra(EXTRA_PARENT_MERGE_ID, conversationId)
            )
        }
    }
}
