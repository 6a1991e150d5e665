/*
 * Runs a camera screen where a short press on the capture button takes a photo and a long press
 * records video for up to 30 seconds. The result is then shown for retake, edit or confirm, and
 * its type and path go back to the caller through setResult. CameraX use cases are bound one set
 * at a time. startCamera and rebindImageCapture bind preview plus ImageCapture, bindVideoCapture
 * binds preview plus VideoCapture just before a recording, and pauseCamera unbinds everything
 * while a result is on screen. The touch handler, the recording events and the preview screens all
 * coordinate through the shared fields isRecording, recording, isPreviewMode and the two captured
 * URIs. Saving to the gallery can wait on a storage permission dialog, so the file is held as
 * pending until that dialog's result arrives.
 */
package com.example.dkchat.ui.activity

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.view.WindowCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.load
import com.example.dkchat.R
import com.example.dkchat.databinding.ActivityCameraxCameraBinding
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.ui.media.MediaType
import com.example.dkchat.ui.media.MediaViewerActivity
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CameraXCameraActivity : AppCompatActivity() {
    
    companion object {
        const val EXTRA_RESULT_TYPE = "result_type"
        const val EXTRA_RESULT_PATH = "result_path"
        const val RESULT_TYPE_PHOTO = "photo"
        const val RESULT_TYPE_VIDEO = "video"
        /**
         * Request code passed to startActivityForResult when opening the editor. onActivityResult
         * acts only when this code comes back together with RESULT_OK; any other result leaves the
         * current preview untouched.
         */
        const val REQUEST_CODE_PHOTO_EDIT = 7001

        private const val TAG = "CameraXCameraActivity"
        
        // 分离基础权限和存储权限
        private val BASIC_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        
        /**
         * Built once, when the companion object is initialised, from the running SDK level. API 28
         * and lower gets WRITE_EXTERNAL_STORAGE, API 29 to 32 gets READ_EXTERNAL_STORAGE, and API
         * 33 and up gets the two media read permissions. Each branch adds at least one entry, so
         * the array is never empty.
         */
        private val STORAGE_PERMISSIONS = mutableListOf<String>().apply {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(Manifest.permission.READ_MEDIA_IMAGES)
                    add(Manifest.permission.READ_MEDIA_VIDEO)
                } else {
                    add(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }
        }.toTypedArray()
    }
    
    private lateinit var binding: ActivityCameraxCameraBinding
    /**
     * Non-null only after startCamera or rebindImageCapture has built it. Either bind path sets it
     * back to null when an exception occurs, and takePhoto reports a null value as the camera not
     * being ready.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Replaced with a new Recorder-backed instance by every bindVideoCapture call and set to null
     * when that bind throws. It is never reused from one recording to the next.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Handle returned by start(). It becomes non-null before the Start event sets isRecording, and
     * stopRecording, hidePreview and the Finalize error branch clear it. The capture button's
     * release handler treats a non-null value as a recording to stop.
     */
    private var recording: Recording? = null
    /**
     * Created in onCreate after setupUI has run and shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Holds at most one live player at a time. setupVideoPlayback releases any earlier instance
     * before building a new one, and hidePreview and onDestroy release it too.
     */
    private var exoPlayer: ExoPlayer? = null
    
    // 相机设置
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    /**
     * Survives rebinds. Every new ImageCapture is built with this value, and toggleFlash also
     * pushes it onto the currently bound instance.
     */
    private var flashMode = ImageCapture.FLASH_MODE_OFF
    
    // 录制状态
    private var isRecording = false
    /**
     * Set only when the Start event arrives. The timer and stopRecording subtract it from the
     * current time, so it describes the current recording only once Start has been received.
     */
    private var recordingStartTime = 0L
    /**
     * Main-thread handler shared by the long-press detector and the recording tick.
     * stopRecordingTimer removes everything posted here, including a long-press runnable that has
     * not fired yet.
     */
    private val recordingTimer = Handler(Looper.getMainLooper())
    /**
     * The tick compares elapsed milliseconds against this limit. Once elapsed time reaches it, the
     * tick sets isAutoStoppedRecording and calls stopRecording.
     */
    private val maxRecordingDuration = 30000L // 30秒
    /**
     * stopRecording postpones the stop by the shortfall. For example, a release 200 ms after Start
     * waits another 300 ms before stopping.
     */
    private val minRecordingDuration = 500L // 最小录制时长500毫秒
    private var lastRecordingActionTime = 0L // 上次录制操作时间
    /**
     * startRecording returns early when fewer than 300 ms have passed since
     * lastRecordingActionTime; 300 ms or more lets it proceed.
     */
    private val recordingActionDebounceTime = 300L // 录制操作防抖时间（300毫秒）
    /**
     * Set by the tick at the 30-second limit while the finger is usually still on the button. The
     * next release clears it instead of taking a photo.
     */
    private var isAutoStoppedRecording = false // 标记是否是录视频自动结束，用于防止快速拍照
    
    // 预览状态
    private var isPreviewMode = false
    /**
     * Set by showPreview and by the editor's output, and cleared by hidePreview. onResume shows it
     * again whenever preview mode is off. It is internal, so other code in the same module can
     * read and assign it.
     */
    internal var capturedPhotoUri: String? = null
    /**
     * Holds the recorded video's path after getCompatibleFilePath has normalised it. confirmPhoto
     * reads it, and the player's ENDED handler checks it before restarting.
     */
    private var capturedVideoUri: String? = null
    
    // 震动提醒
    private var vibrator: Vibrator? = null
    /**
     * One flag per countdown second. The tick runs about ten times a second and reports the same
     * whole second repeatedly, so each flag makes its second vibrate only once.
     * resetVibrationFlags clears all five at each timer start.
     */
    private var hasVibrated25s = false
    private var hasVibrated26s = false
    private var hasVibrated27s = false
    private var hasVibrated28s = false
    private var hasVibrated29s = false

    // 待保存的文件信息
    private var pendingSaveFile: File? = null
    private var pendingSaveType: String? = null
    /**
     * Set by confirmPhoto when it has to wait for the storage dialog. The storage callback then
     * finishes the activity whether or not the permission was granted, keeping the result intent
     * confirmPhoto already set.
     */
    private var finishAfterStorageResult = false

    private val basicPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        var allBasicGranted = true
        // Only entries that belong to BASIC_PERMISSIONS can clear the flag. When the result map is
        // empty, no entry is checked and the flag stays true.
        permissions.forEach { (permission, granted) ->
            if (permission in BASIC_PERMISSIONS && !granted) {
                allBasicGranted = false
            }
        }
        
        // A refusal of either camera or microphone closes the screen, because both permissions are
        // treated as required here.
        if (allBasicGranted) {
            startCamera()
        } else {
            ToastUtils.showToast(this, "需要相机和录音权限才能使用此功能", Toast.LENGTH_SHORT)
            finish()
        }
    }
    
    // 专门处理存储权限的权限请求器
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        var allStorageGranted = true
        // Uses the same counting as the basic launcher, restricted to entries that belong to
        // STORAGE_PERMISSIONS.
        permissions.forEach { (permission, granted) ->
            if (permission in STORAGE_PERMISSIONS && !granted) {
                allStorageGranted = false
            }
        }
        
        // On a grant, the parked file is saved and the pending pair is cleared. On a refusal, a
        // toast is shown and the pending pair is left in place.
        if (allStorageGranted) {
            // 存储权限获得后，执行待保存的操作
            proceedWithSaving()
        } else {
            ToastUtils.showToast(this, "需要存储权限才能保存照片/视频到相册", Toast.LENGTH_SHORT)
        }
        // Runs after either branch, so a confirm that was waiting on this dialog always closes the
        // screen, even when saving was refused.
        if (finishAfterStorageResult) finish()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The binding has to exist before the permission flow and setupUI, because both later
        // touch its views.
        binding = ActivityCameraxCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 初始化震动服务
        vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
        
        // 设置状态栏和导航栏颜色为黑色
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.black)
        // Both bars are painted black to match the full-screen camera background.
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.black)
        
        // 设置状态栏和导航栏内容的颜色为白色（确保在黑色背景上可见）
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Passing false selects light icons for the status and navigation bars, which keeps them
        // readable on the black bars set above.
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false
        
        // startCamera only queues a listener on the main executor, so the actual binding runs
        // after onCreate returns, by which time setupUI has wired the buttons.
        if (allBasicPermissionsGranted()) {
            startCamera()
        } else {
            requestBasicPermissions()
        }
        
        setupUI()
        // Created after the permission branch and setupUI; onDestroy shuts it down.
        cameraExecutor = Executors.newSingleThreadExecutor()
    }
    
    override fun onResume() {
        super.onResume()
        // Once the completed flag has been consumed, the screen always finishes. The result intent
        // is set only when both type and path are non-empty; otherwise the caller gets the result
        // set earlier, which is RESULT_CANCELED unless something else was set.
        if (ConversationEvents.consumePreviewSendCompleted()) {
            val (type, path) = ConversationEvents.consumePreviewResult()
            if (!type.isNullOrEmpty() && !path.isNullOrEmpty()) {
                val resultIntent = Intent().apply {
                    putExtra(EXTRA_RESULT_TYPE, type)
                    putExtra(EXTRA_RESULT_PATH, path)
                }
                setResult(RESULT_OK, resultIntent)
            }
            finish()
        } else if (!isPreviewMode) {
            // Back from the viewer that PhotoSavedCallback opened: the photo waits here for
            // retake, edit or confirm.
            capturedPhotoUri?.let { showPreview(it) }
        }
    }

    private fun setupUI() {
        // 返回按钮
        binding.btnBack.setOnClickListener {
            // Behaves the same way as onBackPressed: inside a preview it returns to the live
            // camera, and otherwise it closes the screen.
            if (isPreviewMode) {
                // 如果在预览模式，按返回键退出预览
                hidePreview()
            } else {
                // 直接关闭界面
                finish()
            }
        }
        
        // 闪光灯按钮
        binding.btnFlash.setOnClickListener {
            // Only switches between off and on; see toggleFlash.
            toggleFlash()
        }
        
        // 切换摄像头
        binding.btnSwitchCamera.setOnClickListener {
            // Switching the lens rebinds preview and photo capture right away.
            switchCamera()
        }

        // Capture is wired with a touch listener rather than a click listener, because press and
        // release have to be told apart.
        setupCaptureButton()
        setupPreviewButtons()
        // The hint text is fixed; there is only one mode.
        updateModeUI()
    }
    
    private fun setupCaptureButton() {
        // Declared outside the listener, so one variable is shared across gestures. Each press
        // replaces the runnable, and every release after the first press finds it non-null and
        // removes it.
        var longPressHandler: Runnable? = null
        
        // Returning true for DOWN claims the gesture, so the matching UP or CANCEL is delivered to
        // this listener. Any other action returns false.
        binding.btnCapture.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    
                    FileLogger.d("CameraXCameraActivity", "=== 按钮按下 ===")
                    
                    // 设置长按检测（500毫秒后触发录制）
                    longPressHandler = Runnable {

                        FileLogger.d("CameraXCameraActivity", "=== 长按开始录像 ===")

                        if (!isRecording && !isPreviewMode) {
                            startRecording()
                        } else if (isPreviewMode) {
                            FileLogger.w("CameraXCameraActivity", "预览模式中，无法录像")

                            ToastUtils.showToast(this, "请先退出预览模式", Toast.LENGTH_SHORT)
                        }
                    }
                    // Holding the button for 500 ms runs the runnable and starts a recording. A
                    // release before then removes the runnable, and the release counts as a tap.
                    recordingTimer.postDelayed(longPressHandler!!, 500)

                    true
                }
                // The outcome depends on the state at release: an auto-stop is ignored, an idle
                // camera takes a photo, and anything else stops the recording.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

                    FileLogger.d("CameraXCameraActivity", "=== 按钮松开 ===")

                    // 取消长按检测
                    longPressHandler?.let { handler ->
                        recordingTimer.removeCallbacks(handler)
                        
                        // The tick sets this flag at the 30-second limit. If Finalize has already
                        // reset isRecording and recording, the release that follows would
                        // otherwise fall through to takePhoto.
                        if (isAutoStoppedRecording) {
                            // 录视频自动结束后的按钮松开，忽略拍照操作
                            FileLogger.d("CameraXCameraActivity", "=== 录视频自动结束后的按钮松开，忽略拍照操作 ===")
                            isAutoStoppedRecording = false // 重置标志位
                        } else if (!isRecording && recording == null) {
                            // 短按拍照
                            FileLogger.d("CameraXCameraActivity", "=== 短按拍照 ===")

                            // A photo needs both conditions. Between start() returning and the
                            // Start event arriving, recording is already set while isRecording is
                            // still false, so a release in that gap goes to stopRecording instead.
                            takePhoto()
                        } else {
                            // 停止录像
                            FileLogger.d("CameraXCameraActivity", "=== 松开停止录像 ===")

                            // Covers both a running recording and one whose Start has not arrived
                            // yet. stopRecording itself stretches very short recordings to 500 ms.
                            stopRecording()
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }
    
    private fun setupPreviewButtons() {
        // Retake discards the captured result and restarts the camera through hidePreview.
        binding.btnRetake.setOnClickListener {
            hidePreview()
        }
        
        binding.btnConfirm.setOnClickListener {
            // Confirm handles both photo and video previews; see confirmPhoto.
            confirmPhoto()
        }

        binding.btnEdit.setOnClickListener {
            // The edit button is visible only in the photo preview, because showVideoPreview hides
            // it.
            openPhotoEditor()
        }
    }
    
    private fun updateModeUI() {
        // 点击拍照，长按录像
        binding.tvHint.text = "点击拍照，长按录像"
    }
    
    private fun toggleFlash() {
        // Cycles between OFF and ON only. Any other mode falls back to OFF without changing the
        // icon.
        flashMode = when (flashMode) {
            ImageCapture.FLASH_MODE_OFF -> {
                binding.btnFlash.setImageResource(R.drawable.ic_flash_on)
                ImageCapture.FLASH_MODE_ON
            }
            ImageCapture.FLASH_MODE_ON -> {
                binding.btnFlash.setImageResource(R.drawable.ic_flash_off)
                ImageCapture.FLASH_MODE_OFF
            }
            else -> ImageCapture.FLASH_MODE_OFF
        }
        // Takes effect at once on a bound ImageCapture. When nothing is bound, the next
        // ImageCapture built picks up flashMode.
        imageCapture?.flashMode = flashMode
    }
    
    private fun switchCamera() {
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        // Rebinds preview plus ImageCapture with the new lens. bindVideoCapture and
        // rebindImageCapture read the same lensFacing later on.
        startCamera()
    }

    private fun openPhotoEditor() {
        // Does nothing unless a photo has been captured.
        val uri = capturedPhotoUri ?: return
        // 转换 URI
        val inputPath = getCompatibleFilePath(uri)
        val intent = Intent(this, PhotoEditActivity::class.java).apply {
            // The editor reads the input under this key and sends its result back under the
            // "output" extra.
            putExtra("extra_input_path", inputPath)
        }
        startActivityForResult(intent, REQUEST_CODE_PHOTO_EDIT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PHOTO_EDIT && resultCode == RESULT_OK) {
            // A cancelled edit or an empty output leaves the original photo as the one confirm
            // will send.
            val output = data?.getStringExtra("output")
            if (!output.isNullOrEmpty()) {
                // The edited file replaces the captured photo for confirm and for later edits.
                // onResume runs after this while isPreviewMode is still true, so showPreview is
                // not called again.
                capturedPhotoUri = output
                // 预览刷新
                try {
                    // The path is wrapped as a file URI for coil. Exceptions thrown while building
                    // it are dropped, and the view then keeps showing the earlier image.
                    val file = java.io.File(output)
                    val uri = android.net.Uri.fromFile(file)
                    binding.ivPhotoPreview.load(uri)
                } catch (_: Exception) { }
            }
        }
    }

    private fun startCamera() {
        FileLogger.d("CameraXCameraActivity", "开始初始化相机")

        // Each call asks for the provider future again, and all camera work happens in the
        // listener.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The listener runs on the main executor, so binding and view access happen on the main
        // thread. By the time it fires the future is complete, so get() returns immediately.
        cameraProviderFuture.addListener({
            // A finishing or destroyed activity skips binding altogether. Any exception clears
            // both capture fields, which takePhoto and startRecording then report as failures.
            try {
                // 检查Activity状态，避免在Activity销毁后操作相机
                if (isFinishing || isDestroyed) {
                    FileLogger.w("CameraXCameraActivity", "Activity已销毁，取消相机初始化")
                    return@addListener
                }

                val cameraProvider = cameraProviderFuture.get()
                FileLogger.d("CameraXCameraActivity", "获取CameraProvider成功")

                // 配置预览 - 4:3比例
                val previewResolutionSelector = ResolutionSelector.Builder()
                    .setAspectRatioStrategy(
                        AspectRatioStrategy(
                            AspectRatio.RATIO_4_3,
                            AspectRatioStrategy.FALLBACK_RULE_AUTO
                        )
                    )
                    .build()

                // 设置预览
                val preview = Preview.Builder()
                    .setResolutionSelector(previewResolutionSelector)
                    .build()
                    .also {
                        // The preview is attached to the on-screen PreviewView. A rebind always
                        // builds a new Preview and attaches it the same way.
                        it.surfaceProvider = binding.previewView.surfaceProvider
                    }

                // 选择相机
                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build()

                // Unbinding first removes any earlier set, including a VideoCapture left bound
                // after a recording, before the photo set is bound.
                cameraProvider.unbindAll()

                // 配置拍照 - 4:3比例
                val photoResolutionSelector = ResolutionSelector.Builder()
                    .setAspectRatioStrategy(
                        AspectRatioStrategy(
                            AspectRatio.RATIO_4_3,
                            AspectRatioStrategy.FALLBACK_RULE_AUTO
                        )
                    )
                    .build()

                // A new ImageCapture is built on every call and carries the current flashMode, so
                // the toggle state survives lens switches and rebinds.
                imageCapture = ImageCapture.Builder()
                    .setResolutionSelector(photoResolutionSelector)
                    .setFlashMode(flashMode)
                    .build()

                // 默认绑定预览和拍照功能（单章模式）
                // 录像功能改为按需绑定，只在需要时才绑定VideoCapture
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture
                )
                
                // The log is written only after bindToLifecycle has returned.
                FileLogger.d("CameraXCameraActivity", "相机初始化成功")

            } catch (exc: Exception) {
                // The error goes to both the file log and logcat, and a toast asks the user to
                // retry.
                FileLogger.e("CameraXCameraActivity", "相机初始化失败: ${exc.message}")

                Log.e("CameraXCameraActivity", "Use case binding failed", exc)

                ToastUtils.showToast(this, "相机初始化失败，请重试", Toast.LENGTH_SHORT)
                
                // 清理资源
                imageCapture = null
                videoCapture = null
            }
        }, ContextCompat.getMainExecutor(this))
    }
    
    /**
     * 暂停相机，释放资源
     */
    private fun pauseCamera() {
        // The provider is looked up the same way as in startCamera. Unbinding happens later, when
        // the listener runs on the main executor, after showPreview has already switched the
        // views.
        FileLogger.d("CameraXCameraActivity", "暂停相机")
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                if (isFinishing || isDestroyed) {
                    FileLogger.w("CameraXCameraActivity", "Activity已销毁，取消相机暂停操作")
                    return@addListener
                }

                val cameraProvider = cameraProviderFuture.get()
                // Unbinding everything also stops the preview stream while a captured result is on
                // screen.
                cameraProvider.unbindAll()
                FileLogger.d("CameraXCameraActivity", "相机已暂停")
            } catch (exc: Exception) {
                FileLogger.e("CameraXCameraActivity", "相机暂停失败: ${exc.message}")
                Log.e("CameraXCameraActivity", "Camera pause failed", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }
    
    /**
     * 动态绑定录像功能
     * @return 是否绑定成功
     */
    private fun bindVideoCapture(): Boolean {
        // Called on the main thread from the long-press runnable. Unlike startCamera, it binds
        // synchronously and reports the outcome as a Boolean, so startRecording can bail out
        // immediately.
        return try {
            FileLogger.d("CameraXCameraActivity", "开始动态绑定录像功能")

            val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
            // get() waits for the provider if the future has not completed yet.
            val cameraProvider = cameraProviderFuture.get()
            
            // 检查Activity状态
            if (isFinishing || isDestroyed) {
                FileLogger.w("CameraXCameraActivity", "Activity已销毁，取消录像绑定")
                false 
            } else {
                // 重新配置preview和cameraSelector
                val preview = Preview.Builder().build().also {
                    // This preview has no 4:3 resolution selector, unlike the ones in startCamera
                    // and rebindImageCapture.
                    it.surfaceProvider = binding.previewView.surfaceProvider
                }
                
                val cameraSelector = androidx.camera.core.CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build()
                
                // 配置录像 - 不使用分辨率选择器
                val qualitySelector = QualitySelector.from(Quality.HD)
                // The Recorder asks for HD quality and sets no aspect ratio, so the recorded frame
                // can differ from the 4:3 photo framing. The Finalize handler logs whether the
                // result came out close to 4:3.
                val recorder = Recorder.Builder()
                    .setQualitySelector(qualitySelector)
                    .build()
                
                // The field is replaced on every call; startRecording reads the new instance
                // straight after this returns true.
                videoCapture = VideoCapture.withOutput(recorder)
                
                // 解绑现有case并重新绑定
                cameraProvider.unbindAll()
                // Only preview plus VideoCapture is bound, so ImageCapture is not attached to the
                // camera until startCamera or rebindImageCapture runs.
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    videoCapture
                )
                
                FileLogger.d("CameraXCameraActivity", "录像功能绑定成功，使用设备默认分辨率")

                true
            }
        } catch (exc: Exception) {
            FileLogger.e("CameraXCameraActivity", "录像功能绑定失败: ${exc.message}")
            // Clearing the field makes startRecording's null guard fail as well.
            videoCapture = null
            false
        }
    }
    
    /**
     * 重新绑定拍照功能
     * @return 是否绑定成功
     */
    private fun rebindImageCapture(): Boolean {
        // Mirrors bindVideoCapture for the photo set and returns the same Boolean. It is called
        // when a recording attempt ends early or fails, so that taps can take photos again.
        return try {
            FileLogger.d("CameraXCameraActivity", "重新绑定拍照功能")

            val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
            val cameraProvider = cameraProviderFuture.get()
            
            // 检查Activity状态
            if (isFinishing || isDestroyed) {
                FileLogger.w("CameraXCameraActivity", "Activity已销毁，取消拍照绑定")
                false 
            } else {
                // 重新创建preview和cameraSelector
                val previewResolutionSelector = ResolutionSelector.Builder()
                    .setAspectRatioStrategy(
                        AspectRatioStrategy(
                            AspectRatio.RATIO_4_3,
                            AspectRatioStrategy.FALLBACK_RULE_AUTO
                        )
                    )
                    .build()

                val preview = Preview.Builder()
                    .setResolutionSelector(previewResolutionSelector)
                    .build()
                    .also {
                        it.surfaceProvider = binding.previewView.surfaceProvider
                    }
                
                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build()
                
                // 重新创建拍照功能
                val photoResolutionSelector = ResolutionSelector.Builder()
                    .setAspectRatioStrategy(
                        AspectRatioStrategy(
                            AspectRatio.RATIO_4_3,
                            AspectRatioStrategy.FALLBACK_RULE_AUTO
                        )
                    )
                    .build()

                // A new ImageCapture is built here too, again with the current flashMode.
                imageCapture = ImageCapture.Builder()
                    .setResolutionSelector(photoResolutionSelector)
                    .setFlashMode(flashMode)
                    .build()
                
                // 解绑现有case并重新绑定
                cameraProvider.unbindAll()
                // Binds exactly the same preview plus ImageCapture set that startCamera binds.
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture
                )
                
                FileLogger.d("CameraXCameraActivity", "拍照功能重新绑定成功")

                true
            }
        } catch (exc: Exception) {
            FileLogger.e("CameraXCameraActivity", "拍照功能重新绑定失败: ${exc.message}")
            // A failed rebind leaves no ImageCapture, so takePhoto shows its not-ready toast.
            imageCapture = null
            false
        }
    }
    
    private fun takePhoto() {
        FileLogger.d("CameraXCameraActivity", "=== 开始拍照 ===")

        // A local copy, so the null check and performTakePhoto use the same instance even if a
        // rebind replaces the field meanwhile.
        val imageCapture = imageCapture
        if (imageCapture == null) {
            FileLogger.e("CameraXCameraActivity", "imageCapture为null，无法拍照")

            ToastUtils.showToast(this, "相机未准备好，请稍后再试", Toast.LENGTH_SHORT)
            return
        }
        
        // 检查是否正在录像
        if (isRecording) {
            // The isRecording check blocks a photo while video frames are flowing.
            FileLogger.e("CameraXCameraActivity", "正在录像中，无法拍照")

            ToastUtils.showToast(this, "正在录像中，无法拍照", Toast.LENGTH_SHORT)
            return
        }
        
        FileLogger.d("CameraXCameraActivity", "开始执行拍照")

        // 单章模式，imageCapture已在startCamera时配置好，直接使用
        performTakePhoto(imageCapture)
    }
    
    private fun performTakePhoto(imageCapture: ImageCapture) {

        FileLogger.d("CameraXCameraActivity", "执行拍照操作")

        // 检查Activity状态
        if (isFinishing || isDestroyed) {
            FileLogger.e("CameraXCameraActivity", "Activity已销毁，取消拍照")

            return
        }
        
        // Returns null only when building the path throws; nothing has been written to disk yet.
        val photoFile = createImageFile()
        if (photoFile == null) {
            FileLogger.e("CameraXCameraActivity", "创建图片文件失败")

            ToastUtils.showToast(this, "创建图片文件失败", Toast.LENGTH_SHORT)
            return
        }

        FileLogger.d("CameraXCameraActivity", "创建图片文件: ${photoFile.absolutePath}")

        // The image is saved straight to the prepared file rather than into MediaStore.
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        
        // The callback receives the target file and this activity and runs on the main executor.
        // Whatever happens after the save is handled by PhotoSavedCallback.
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            PhotoSavedCallback(photoFile, this)
        )
    }
    
    private fun createImageFile(): File? {
        return try {
            // Locale.US keeps the timestamp digits ASCII whatever the device locale is. The name
            // has one-second resolution.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val imageFileName = "DKChat_${timeStamp}"
            // The folder sits under the app's own external files directory, which needs no storage
            // permission.
            val storageDir = File(getExternalFilesDir(null), "Pictures")
            if (!storageDir.exists()) {
                storageDir.mkdirs()
            }
            // Only builds the File object; takePicture writes it.
            File(storageDir, "$imageFileName.jpg")
        } catch (e: Exception) {
            FileLogger.e("CameraXCameraActivity", "创建图片文件失败: ${e.message}")

            null
        }
    }
    
    /**
     * The type strings match RESULT_TYPE_PHOTO and RESULT_TYPE_VIDEO. When the permission is
     * already granted, an unknown type does nothing; otherwise it is still parked and a permission
     * request is still launched.
     */
    internal fun saveToGalleryWithPermissionCheck(file: File, type: String) {
        // 检查存储权限
        if (allStoragePermissionsGranted()) {
            // 已有权限，直接保存
            when (type) {
                "photo" -> addImageToGallery(file)
                "video" -> addVideoToGallery(file)
            }
        } else {
            // 没有权限，保存待处理信息并请求权限
            pendingSaveFile = file
            pendingSaveType = type
            // The outcome arrives in storagePermissionLauncher, which calls proceedWithSaving only
            // when every storage permission was granted.
            requestStoragePermissions()
        }
    }
    
    /**
     * Clears the pending pair whether or not it could be used, so a later grant cannot save the
     * same file twice.
     */
    private fun proceedWithSaving() {
        val file = pendingSaveFile
        val type = pendingSaveType
        
        if (file != null && type != null) {
            when (type) {
                "photo" -> addImageToGallery(file)
                "video" -> addVideoToGallery(file)
            }
        }
        
        // 清理待保存信息
        pendingSaveFile = null
        pendingSaveType = null
    }
    
    /**
     * Before API 29 the file's path is registered with MediaStore through ContentValues; from API
     * 29 the bytes are copied through the resolver. Failures are logged and otherwise ignored. On
     * API 29 and later the entry goes under Pictures/DKChat.
     */
    private fun addImageToGallery(photoFile: File) {
        try {
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, photoFile.name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/DKChat")
                } else {
                    put(MediaStore.Images.Media.DATA, photoFile.absolutePath)
                }
            }
            
            val contentResolver = contentResolver
            // insert returns null when MediaStore refuses the entry. In that case nothing is
            // copied and the success log still runs.
            val itemUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (itemUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentResolver.openOutputStream(itemUri)?.use { output ->
                    photoFile.inputStream().use { it.copyTo(output) }
                }
            }
            
            FileLogger.d("CameraXCameraActivity", "图片已添加到媒体库")

        } catch (e: Exception) {
            FileLogger.e("CameraXCameraActivity", "添加图片到媒体库失败: ${e.message}")

        }
    }
    
    /**
     * Follows the same two paths as addImageToGallery, using video/mp4 and Movies/DKChat on API 29
     * and later, and DATA pointing at the original file on earlier versions.
     */
    private fun addVideoToGallery(videoFile: File) {
        try {
            val contentValues = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/DKChat")
                } else {
                    put(MediaStore.Video.Media.DATA, videoFile.absolutePath)
                }
            }
            
            val contentResolver = contentResolver
            val itemUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (itemUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentResolver.openOutputStream(itemUri)?.use { output ->
                    videoFile.inputStream().use { it.copyTo(output) }
                }
            }
            
            FileLogger.d("CameraXCameraActivity", "视频已添加到媒体库")

        } catch (e: Exception) {
            FileLogger.e("CameraXCameraActivity", "添加视频到媒体库失败: ${e.message}")

        }
    }
    
    private fun showPreview(photoUri: String) {
        // The flag is set first, because onResume and both back handlers read it to choose between
        // preview and camera.
        isPreviewMode = true
        capturedPhotoUri = photoUri
        
        // 暂停相机以清理预览资源
        pauseCamera()
        
        // 隐藏相机预览和控制界面
        binding.previewView.visibility = android.view.View.GONE
        // The camera views are hidden while the captured photo is shown.
        binding.topToolbar.visibility = android.view.View.GONE
        binding.bottomControls.visibility = android.view.View.GONE
        binding.layoutRecordingProgress.visibility = android.view.View.GONE
        
        // 显示拍照预览
        binding.layoutPhotoPreview.visibility = android.view.View.VISIBLE
        binding.ivPhotoPreview.visibility = android.view.View.VISIBLE
        binding.playerView.visibility = android.view.View.GONE
        // The edit button is shown only in the photo preview.
        binding.btnEdit.visibility = android.view.View.VISIBLE
        
        try {
            val uri = Uri.parse(photoUri)
            binding.ivPhotoPreview.load(uri)
        } catch (e: Exception) {
            Log.e("CameraXCameraActivity", "Failed to load preview image: ${e.message}")
            ToastUtils.showToast(this, "预览图片加载失败", Toast.LENGTH_SHORT)
            // hidePreview clears the photo and restarts the camera, so a failed load goes straight
            // back to shooting.
            hidePreview()
        }
    }
    
    private fun showVideoPreview(videoUri: String) {
        isPreviewMode = true
        // 确保视频URI格式正确，统一为路径格式
        capturedVideoUri = getCompatibleFilePath(videoUri)
        Log.d("CameraXCameraActivity", "Showing video preview for: $videoUri")
        FileLogger.d("CameraXCameraActivity", "设置capturedVideoUri: $capturedVideoUri")

        
        // 暂停相机以清理预览资源
        pauseCamera()
        
        // 隐藏相机预览和控制界面
        binding.previewView.visibility = android.view.View.GONE
        binding.topToolbar.visibility = android.view.View.GONE
        binding.bottomControls.visibility = android.view.View.GONE
        // Unlike showPreview, this also hides the recording progress overlay left from the
        // recording.
        binding.layoutRecordingProgress.visibility = android.view.View.GONE
        
        // 显示视频预览
        binding.layoutPhotoPreview.visibility = android.view.View.VISIBLE
        binding.ivPhotoPreview.visibility = android.view.View.GONE
        binding.playerView.visibility = android.view.View.VISIBLE
        // The player takes the place of the photo view, and editing is not offered for video.
        binding.btnEdit.visibility = android.view.View.GONE
        
        // 延迟设置视频播放，确保PlayerView已经准备好
        Handler(Looper.getMainLooper()).postDelayed({
            // Posted on a new main-thread Handler rather than recordingTimer, so
            // stopRecordingTimer does not cancel this delayed playback setup.
            setupVideoPlayback(videoUri)
        }, 100)
    }
    
    private fun setupVideoPlayback(videoUri: String) {
        Log.d("CameraXCameraActivity", "Setting up ExoPlayer video playback for: $videoUri")
        
        try {
            // 释放之前的ExoPlayer实例
            releaseExoPlayer()
            
            // 创建ExoPlayer实例
            exoPlayer = ExoPlayer.Builder(this).build()
            binding.playerView.player = exoPlayer
            binding.playerView.visibility = android.view.View.VISIBLE
            
            // 准备媒体源
            val uri = Uri.parse(videoUri)
            Log.d("CameraXCameraActivity", "Parsed URI: $uri")
            
            // A plain path has no scheme after parsing; ExoPlayer is given this MediaItem either
            // way.
            val mediaItem = MediaItem.fromUri(uri)
            exoPlayer?.apply {
                // 添加播放监听器
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_IDLE -> {
                                Log.d("CameraXCameraActivity", "ExoPlayer idle")
                            }
                            Player.STATE_BUFFERING -> {
                                Log.d("CameraXCameraActivity", "ExoPlayer buffering")
                            }
                            // Playback starts on READY, so prepare() alone is enough to begin
                            // playing.
                            Player.STATE_READY -> {
                                Log.d("CameraXCameraActivity", "ExoPlayer ready, starting playback")
                                exoPlayer?.play()
                            }
                            // Restarts from 0 only while a video preview is still showing;
                            // REPEAT_MODE_ONE is also set below.
                            Player.STATE_ENDED -> {
                                Log.d("CameraXCameraActivity", "ExoPlayer playback ended, restarting")
                                // 循环播放：重新开始
                                if (isPreviewMode && capturedVideoUri != null) {
                                    exoPlayer?.seekTo(0)
                                    exoPlayer?.play()
                                }
                            }
                        }
                    }
                    
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("CameraXCameraActivity", "ExoPlayer error: ${error.message}", error)
                        runOnUiThread {
                            ToastUtils.showToast(
                                this@CameraXCameraActivity,
                                "视频播放失败: ${error.message}",
                                Toast.LENGTH_SHORT
                            )
                            // A playback error leaves the preview and restarts the camera.
                            hidePreview()
                        }
                    }
                })
                
                // 设置循环播放
                repeatMode = Player.REPEAT_MODE_ONE
                
                // 设置媒体源并准备播放
                setMediaItem(mediaItem)
                // prepare() starts loading, and the READY branch above then calls play.
                prepare()
            }
            
            Log.d("CameraXCameraActivity", "ExoPlayer setup completed")
            
        } catch (e: Exception) {
            Log.e("CameraXCameraActivity", "Error setting up ExoPlayer", e)
            // Any setup exception is reported with a toast and leads back to the live camera.
            runOnUiThread {
                ToastUtils.showToast(this, "视频预览加载失败: ${e.message}", Toast.LENGTH_SHORT)
                hidePreview()
            }
        }
    }
    

    
    private fun releaseExoPlayer() {
        // Does nothing when no player exists. Nulling the field afterwards makes the listener's
        // exoPlayer?. calls skip a released player.
        exoPlayer?.apply {
            stop()
            release()
        }
        exoPlayer = null
    }
    
    private fun hidePreview() {

        // Returns to the live camera from either kind of preview. It also resets all recording
        // state, so it serves as the cleanup after a finished recording as well.
        FileLogger.d("CameraXCameraActivity", "=== hidePreview 方法被调用 ===")
        Log.d("CameraXCameraActivity", "Hiding preview")

        
        // 记录当前所有关键状态变量
        FileLogger.d("CameraXCameraActivity", "当前状态 - isPreviewMode: $isPreviewMode")
        FileLogger.d("CameraXCameraActivity", "当前状态 - isRecording: $isRecording")
        FileLogger.d("CameraXCameraActivity", "当前状态 - recording对象: $recording")
        FileLogger.d("CameraXCameraActivity", "当前状态 - capturedVideoUri: $capturedVideoUri")
        
        // Clearing both URIs means confirmPhoto does nothing afterwards, and onResume will not
        // reopen the photo.
        isPreviewMode = false
        capturedPhotoUri = null
        capturedVideoUri = null

        FileLogger.d("CameraXCameraActivity", "已重置预览模式状态和URI")
        
        // 释放ExoPlayer资源
        releaseExoPlayer()
        FileLogger.d("CameraXCameraActivity", "已释放ExoPlayer资源")
        
        // 释放录像相关资源
        FileLogger.d("CameraXCameraActivity", "开始清理recording对象...")
        // Closing and nulling the handle lets the next release of the capture button take a photo
        // instead of calling stopRecording.
        recording?.close()
        FileLogger.d("CameraXCameraActivity", "已调用recording.close()")
        recording = null
        FileLogger.d("CameraXCameraActivity", "已将recording设置为null - 这是关键步骤!")
        Log.d("CameraXCameraActivity", "Recording object cleared")
        // isRecording is forced to false here rather than waiting for a Finalize event.
        isRecording = false
        FileLogger.d("CameraXCameraActivity", "已将isRecording设置为false")
        
        // 停止录像计时器
        stopRecordingTimer()
        // Removes every pending callback on recordingTimer, ticks and long-press runnables alike.
        FileLogger.d("CameraXCameraActivity", "已停止录像计时器")
        
        // 重置预览视图可见性
        binding.ivPhotoPreview.visibility = android.view.View.VISIBLE
        binding.playerView.visibility = android.view.View.GONE
        FileLogger.d("CameraXCameraActivity", "已重置预览视图可见性")
        
        // 隐藏预览状态，显示相机预览和控制界面
        binding.layoutPhotoPreview.visibility = android.view.View.GONE

        FileLogger.d("CameraXCameraActivity", "已隐藏预览界面")
        
        // Brings back the camera views that both preview methods hid.
        binding.previewView.visibility = android.view.View.VISIBLE
        binding.topToolbar.visibility = android.view.View.VISIBLE
        binding.bottomControls.visibility = android.view.View.VISIBLE

        FileLogger.d("CameraXCameraActivity", "已显示相机预览和控制界面")
        
        // 重置录像UI状态（如果需要）
        updateRecordingUI()

        // With isRecording false, this hides the recording time and the progress bar.
        FileLogger.d("CameraXCameraActivity", "已更新录像UI状态")
        
        // 重新启动相机
        startCamera()

        // startCamera rebinds preview plus ImageCapture, undoing pauseCamera and any VideoCapture
        // binding.
        FileLogger.d("CameraXCameraActivity", "已重新启动相机")

        FileLogger.d("CameraXCameraActivity", "=== hidePreview 方法执行完成 ===")
    }
    
    private fun confirmPhoto() {
        // Runs the photo block when capturedPhotoUri is set, and then the video block when
        // capturedVideoUri is set.
        capturedPhotoUri?.let { uri ->
            // 确保返回兼容的文件路径格式
            val compatibleUri = getCompatibleFilePath(uri)
            FileLogger.d("CameraXCameraActivity", "确认照片，原始路径: $uri")

            FileLogger.d("CameraXCameraActivity", "确认照片，兼容路径: $compatibleUri")

            FileLogger.d("CameraXCameraActivity", "路径格式检测: content=${uri.startsWith("content://")}, file=${uri.startsWith("file://")}, 纯路径=${!uri.startsWith("content://") && !uri.startsWith("file://")}")

            // 确保图片文件存在，如果没有权限则请求权限
            // 使用文件路径而不是URI
            val file = File(compatibleUri)
            // Computed before saving. True means saveToGalleryWithPermissionCheck is about to
            // launch the storage dialog, so the screen has to stay alive for its callback.
            val awaitStoragePermission = file.exists() && !allStoragePermissionsGranted()
            if (file.exists()) {
                saveToGalleryWithPermissionCheck(file, "photo")
            }
            
            // 使用兼容的文件路径作为返回结果
            val resultIntent = Intent().apply {
                putExtra(EXTRA_RESULT_TYPE, RESULT_TYPE_PHOTO)
                putExtra(EXTRA_RESULT_PATH, compatibleUri)
            }
            // The result is set before any wait, so finishing from the storage callback still
            // delivers RESULT_OK.
            setResult(RESULT_OK, resultIntent)
            // Finishes at once unless a permission dialog is pending, in which case
            // storagePermissionLauncher's callback finishes the activity.
            if (awaitStoragePermission) finishAfterStorageResult = true else finish()
        }
        capturedVideoUri?.let { videoUri ->
            val compatibleUri = getCompatibleFilePath(videoUri)
            FileLogger.d("CameraXCameraActivity", "确认视频，原始路径: $videoUri")

            FileLogger.d("CameraXCameraActivity", "确认视频，兼容路径: $compatibleUri")

            FileLogger.d("CameraXCameraActivity", "路径格式检测: content=${videoUri.startsWith("content://")}, file=${videoUri.startsWith("file://")}, 纯路径=${!videoUri.startsWith("content://") && !videoUri.startsWith("file://")}")

            // 确保视频文件存在，如果没有权限则请求权限
            // 使用文件路径而不是URI
            val file = File(compatibleUri)
            // Same rule as for photos: wait only when a permission dialog is about to open.
            val awaitStoragePermission = file.exists() && !allStoragePermissionsGranted()
            if (file.exists()) {
                saveToGalleryWithPermissionCheck(file, "video")
            }
            val resultIntent = Intent().apply {
                putExtra(EXTRA_RESULT_TYPE, RESULT_TYPE_VIDEO)
                putExtra(EXTRA_RESULT_PATH, compatibleUri)
            }
            setResult(RESULT_OK, resultIntent)
            // Finishes at once or defers to the storage callback, exactly as in the photo block.
            if (awaitStoragePermission) finishAfterStorageResult = true else finish()
        }
    }
    
    private fun startRecording() {
        FileLogger.d("CameraXCameraActivity", "=== startRecording() 开始 ===")
        
        // 重置自动停止标志位
        isAutoStoppedRecording = false
        
        // 防抖检查：防止快速重复点击导致的录制状态混乱
        val currentTime = System.currentTimeMillis()
        // For example, a start 200 ms after the last one is dropped, while one at 300 ms passes.
        // The time is stored before any later check, so an attempt that fails further down still
        // opens a new window.
        if (currentTime - lastRecordingActionTime < recordingActionDebounceTime) {
            FileLogger.w("CameraXCameraActivity", "防抖机制触发：距离上次操作时间过短 (${currentTime - lastRecordingActionTime}ms < ${recordingActionDebounceTime}ms)")
            return
        }
        lastRecordingActionTime = currentTime
        
        // 添加状态检查日志
        FileLogger.d("CameraXCameraActivity", "当前状态: isRecording=$isRecording, isPreviewMode=$isPreviewMode")
        FileLogger.d("CameraXCameraActivity", "recording对象状态: ${if (recording == null) "null" else "存在"}")
        
        // 动态绑定录像功能
        FileLogger.d("CameraXCameraActivity", "开始动态绑定录像功能")
        // From here on the camera holds preview plus VideoCapture. The audio and storage exits
        // below call rebindImageCapture to restore photo capture.
        val bindSuccess = bindVideoCapture()
        if (!bindSuccess) {
            FileLogger.e("CameraXCameraActivity", "动态绑定录像功能失败")
            ToastUtils.showToast(this, "录像功能初始化失败，请重试", Toast.LENGTH_SHORT)
            return
        }
        
        // bindVideoCapture sets the field before it returns true, so this guard normally passes.
        val videoCapture = this.videoCapture ?: run {
            FileLogger.e("CameraXCameraActivity", "videoCapture为null，动态绑定失败")
            ToastUtils.showToast(this, "录像功能绑定失败，请重试", Toast.LENGTH_SHORT)
            return
        }
        FileLogger.d("CameraXCameraActivity", "videoCapture已初始化: $videoCapture")
        
        if (isRecording) {
            FileLogger.w("CameraXCameraActivity", "已在录像中，忽略重复调用")
            return
        }
        
        // 如果存在旧的recording对象，强制清理它
        if (recording != null) {
            FileLogger.d("CameraXCameraActivity", "发现现有recording对象，准备清理")
            // A leftover handle is closed before a new one is made, so only one recording object
            // exists at a time.
            recording?.close()
            recording = null
            FileLogger.d("CameraXCameraActivity", "已清理现有recording对象")
        } else {
            FileLogger.d("CameraXCameraActivity", "没有现有recording对象需要清理")
        }
        
        Log.d("CameraXCameraActivity", "Cleared existing recording object before starting new recording")
        
        // 检查权限与存储空间
        FileLogger.d("CameraXCameraActivity", "开始检查权限")
        // PermissionChecker also reflects app-op state, not only whether the runtime permission
        // was granted.
        val hasCameraPermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
        val hasAudioPermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        FileLogger.d("CameraXCameraActivity", "权限检查结果: CAMERA=$hasCameraPermission, RECORD_AUDIO=$hasAudioPermission")
        
        if (hasCameraPermission != PermissionChecker.PERMISSION_GRANTED) {
            FileLogger.e("CameraXCameraActivity", "缺少相机权限，录像失败")
            ToastUtils.showToast(this, "缺少相机权限", Toast.LENGTH_SHORT)
            return
        }
        if (hasAudioPermission != PermissionChecker.PERMISSION_GRANTED) {
            FileLogger.e("CameraXCameraActivity", "缺少录音权限，录像失败")
            ToastUtils.showToast(this, "缺少录音权限")
            // The video set is already bound, so photo capture is restored before returning.
            rebindImageCapture()
            return
        }
        FileLogger.d("CameraXCameraActivity", "权限检查通过")
        
        // 检查可用存储空间（至少需要 50MB）
        FileLogger.d("CameraXCameraActivity", "开始检查存储空间")
        // Free space is measured on the filesystem that holds filesDir. The threshold is 50 * 1024
        // * 1024 = 52,428,800 bytes, and the logs show whole MB using integer division.
        val availableSpace = getAvailableInternalMemorySize()
        FileLogger.d("CameraXCameraActivity", "可用存储空间: ${availableSpace / 1024 / 1024}MB")
        if (availableSpace < 50 * 1024 * 1024) { // 50MB
            FileLogger.e("CameraXCameraActivity", "存储空间不足，需要至少50MB，当前可用: ${availableSpace / 1024 / 1024}MB")
            ToastUtils.showToast(this, "存储空间不足，至少需要50MB")
            rebindImageCapture()
            return
        }
        FileLogger.d("CameraXCameraActivity", "存储空间检查通过")
        
        FileLogger.d("CameraXCameraActivity", "开始准备录像")
        // The millisecond timestamp gives each recording its own file name in cacheDir.
        val timestamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
            .format(System.currentTimeMillis())
        FileLogger.d("CameraXCameraActivity", "生成视频文件名: $timestamp")
        
        // 使用临时文件 - 写入应用缓存目录
        val videoFile = java.io.File(cacheDir, "$timestamp.mp4")
        // The file lives in the app cache until confirm copies it to the gallery.
        FileLogger.d("CameraXCameraActivity", "创建临时视频文件: ${videoFile.absolutePath}")
        
        val outputOptions = FileOutputOptions.Builder(videoFile)
            .build()
        FileLogger.d("CameraXCameraActivity", "创建FileOutputOptions: $outputOptions")
        
        FileLogger.d("CameraXCameraActivity", "开始prepareRecording")
        // 检查录音权限
        val hasAudioRecordPermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED
        FileLogger.d("CameraXCameraActivity", "音频录制启用状态: $hasAudioRecordPermission")
        
        // The builder takes this activity's context. Audio is added below with withAudioEnabled,
        // which requires RECORD_AUDIO to be granted.
        val recordingBuilder = videoCapture.output.prepareRecording(this, outputOptions)
        
        // 只有在有录音权限时才启用音频录制
        if (hasAudioRecordPermission) {
            recordingBuilder.withAudioEnabled()
            FileLogger.d("CameraXCameraActivity", "已启用音频录制")
        } else {
            FileLogger.w("CameraXCameraActivity", "音频录制未启用")
        }
        
        // Events are delivered on the main executor. start() hands back the handle immediately,
        // before any event arrives.
        recording = recordingBuilder.start(ContextCompat.getMainExecutor(this)) { recordEvent ->
                FileLogger.d("CameraXCameraActivity", "收到录像事件: ${recordEvent.javaClass.simpleName}")
                when (recordEvent) {
                    is VideoRecordEvent.Start -> {
                        // isRecording becomes true only here, when the Start event arrives on the
                        // main thread, not when start() returns. The capture button's release
                        // reads it and recording to choose between taking a photo and stopping.
                        isRecording = true
                        // Sets the base time that the timer and stopRecording both measure from.
                        recordingStartTime = System.currentTimeMillis()
                        updateRecordingUI()
                        // The timer starts only on Start, so elapsed time counts from the first
                        // recorded frames.
                        startRecordingTimer()
                        // 进入全屏录像模式
                        enterFullscreenRecordingMode()
                    }
                    
                    is VideoRecordEvent.Finalize -> {
                        // Finalize comes after stop(), close() or an error. Flags, timer and
                        // layout are reset first, so both outcomes leave the normal camera layout.
                        isRecording = false
                        stopRecordingTimer()
                        updateRecordingUI()
                        // 退出全屏录像模式
                        exitFullscreenRecordingMode()
                        // 录像结束后保持当前相机配置
                        FileLogger.d("CameraXCameraActivity", "录像结束，保持当前相机配置")
                        
                        if (!recordEvent.hasError()) {
                            // With FileOutputOptions the output URI is a file URI, and its path is
                            // the cache file.
                            val videoUri = recordEvent.outputResults.outputUri
                            Log.d("CameraXCameraActivity", "Video capture succeeded: $videoUri")
                            
                            // 显示录制的视频
                            val videoFile = File(videoUri.path ?: "")
                            // Only an existing file leads to the video preview; otherwise a toast
                            // is shown and the camera stays as it is.
                            if (videoFile.exists()) {
                                FileLogger.d("CameraXCameraActivity", "临时视频文件存在: ${videoFile.absolutePath}")

                                
                                // 获取视频信息（可选，用于调试）
                                try {
                                    // Metadata is read only for the log. Any failure is caught and
                                    // does not stop the preview.
                                    val retriever = android.media.MediaMetadataRetriever()
                                    retriever.setDataSource(videoFile.absolutePath)
                                    val width = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
                                    val height = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                                    val duration = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                                    retriever.release()
                                    
                                    if (width != null && height != null) {
                                        val aspectRatio = width.toFloat() / height.toFloat()
                                        // The tolerance is 0.1. A 1440x1080 frame gives 1.333 and
                                        // passes, while 1280x720 gives 1.778, which is 0.444 away,
                                        // and logs the warning.
                                        val is4x3 = Math.abs(aspectRatio - 4f/3f) < 0.1f
                                        
                                        FileLogger.d("CameraXCameraActivity", "=== 录制视频分辨率验证 ===")

                                        FileLogger.d("CameraXCameraActivity", "视频分辨率: ${width}x${height}")

                                        FileLogger.d("CameraXCameraActivity", "宽高比: ${String.format("%.3f", aspectRatio)} (4:3 = ${String.format("%.3f", 4f/3f)})")

                                        FileLogger.d("CameraXCameraActivity", "是否为4:3比例: $is4x3")

                                        FileLogger.d("CameraXCameraActivity", "视频时长: ${duration}ms")

                                        FileLogger.d("CameraXCameraActivity", "文件大小: ${videoFile.length()} bytes")

                                        
                                        if (!is4x3) {
                                            FileLogger.w("CameraXCameraActivity", "警告：录制的视频不是4:3比例！")

                                        } else {
                                            FileLogger.d("CameraXCameraActivity", "✓ 录制的视频确认为4:3比例")

                                        }
                                    } else {
                                        FileLogger.w("CameraXCameraActivity", "无法获取视频分辨率信息")
                                    }
                                } catch (e: Exception) {
                                    FileLogger.e("CameraXCameraActivity", "获取视频分辨率信息失败: ${e.message}")

                                }
                                
                                // showVideoPreview pauses the camera; hidePreview or confirm later
                                // decide what happens to the file.
                                showVideoPreview(videoFile.absolutePath)
                            } else {
                                FileLogger.e("CameraXCameraActivity", "临时视频文件不存在: ${videoFile.absolutePath}")

                                ToastUtils.showToast(this@CameraXCameraActivity, "视频文件创建失败", Toast.LENGTH_SHORT)
                            }
                        } else {
                            // 详细的错误处理和日志记录
                            FileLogger.e("CameraXCameraActivity", "=== 录像结束时发生错误 ===")

                            FileLogger.e("CameraXCameraActivity", "错误码: ${recordEvent.error}")

                            FileLogger.e("CameraXCameraActivity", "错误原因: ${recordEvent.cause}")

                            FileLogger.e("CameraXCameraActivity", "录像输出URI: ${recordEvent.outputResults.outputUri}")

                            FileLogger.e("CameraXCameraActivity", "当前recording对象状态: $recording")

                            FileLogger.e("CameraXCameraActivity", "当前isRecording状态: $isRecording")

                            
                            // 清理可能的悬空引用
                            recording?.close()
                            FileLogger.d("CameraXCameraActivity", "已关闭recording对象")

                            recording = null
                            FileLogger.d("CameraXCameraActivity", "已将recording设置为null")
                            // Restores preview plus ImageCapture after a failed recording so taps
                            // take photos again.
                            rebindImageCapture()

                            
                            // The error code is matched against fixed literal values, each with
                            // its own message. Any other value shows the code number itself in the
                            // toast.
                            val errorMessage = when (recordEvent.error) {
                                2 -> {
                                    FileLogger.e("CameraXCameraActivity", "错误类型: 文件大小超限")

                                    "文件大小超限"
                                }
                                3 -> {
                                    FileLogger.e("CameraXCameraActivity", "错误类型: 存储空间不足")

                                    "存储空间不足"
                                }
                                4 -> {
                                    FileLogger.e("CameraXCameraActivity", "错误类型: 视频源不活跃")

                                    "视频源不活跃"
                                }
                                5 -> {
                                    FileLogger.e("CameraXCameraActivity", "错误类型: 输出配置错误")

                                    "输出配置错误"
                                }
                                6 -> {
                                    FileLogger.e("CameraXCameraActivity", "错误类型: 视频编码失败")

                                    "视频编码失败"
                                }
                                7 -> {
                                    FileLogger.e("CameraXCameraActivity", "错误类型: 录制器错误")

                                    "录制器错误"
                                }
                                8 -> {
                                    FileLogger.e("CameraXCameraActivity", "错误类型: 无有效数据 - 这是我们要重点关注的错误!")

                                    FileLogger.e("CameraXCameraActivity", "可能原因: 1.录像时间太短 2.相机状态异常 3.recording对象被复用")

                                    "无有效数据"
                                }
                                9 -> {
                                    FileLogger.e("CameraXCameraActivity", "错误类型: 录制时长超限")

                                    "录制时长超限"
                                }
                                else -> {
                                    FileLogger.e("CameraXCameraActivity", "错误类型: 未知错误")

                                    "录像失败 (错误码: ${recordEvent.error})"
                                }
                            }
                            
                            Log.e("CameraXCameraActivity", "Video capture ends with error: ${recordEvent.error}")

                            FileLogger.e("CameraXCameraActivity", "显示错误提示: $errorMessage")

                            // Shown as a long toast because the message comes from the error
                            // branch.
                            ToastUtils.showToast(this@CameraXCameraActivity, errorMessage, Toast.LENGTH_LONG)
                        }
                    }
                }
            }
    }
    
    private fun stopRecording() {

        FileLogger.d("CameraXCameraActivity", "=== stopRecording 方法被调用 ===")
        
        // 记录当前状态
        FileLogger.d("CameraXCameraActivity", "当前recording对象状态: $recording")
        FileLogger.d("CameraXCameraActivity", "当前isRecording状态: $isRecording")

        
        // 检查录像时长，防止时长过短导致的错误
        val recordingDuration = System.currentTimeMillis() - recordingStartTime
        // Elapsed time is measured from the Start event's timestamp.
        FileLogger.d("CameraXCameraActivity", "录像持续时间: ${recordingDuration}ms (最小要求: ${minRecordingDuration}ms)")
        
        // recordingStartTime changes only on Start. Before this recording's Start arrives it still
        // holds the previous start, or 0, so the elapsed value is large and the stop happens at
        // once.
        if (recordingDuration < minRecordingDuration) {
            FileLogger.w("CameraXCameraActivity", "录像时间过短，延迟停止录像以满足最小时间要求")
            // For example, a release 180 ms after Start gives 320 ms, so the stop lands at the 500
            // ms mark.
            val delayTime = minRecordingDuration - recordingDuration
            // Posted on a new Handler rather than recordingTimer, so stopRecordingTimer does not
            // cancel it. It reads recording when it fires, not when it was posted.
            Handler(Looper.getMainLooper()).postDelayed({
                FileLogger.d("CameraXCameraActivity", "延迟${delayTime}ms后停止录像")
                recording?.stop()
                FileLogger.d("CameraXCameraActivity", "已调用recording.stop()")
                recording = null
                FileLogger.d("CameraXCameraActivity", "已将recording设置为null")
            }, delayTime)
        } else {
            // The stop is asynchronous; Finalize later resets isRecording, the timer and the
            // layout.
            recording?.stop()
            FileLogger.d("CameraXCameraActivity", "已调用recording.stop()")
            recording = null
            FileLogger.d("CameraXCameraActivity", "已将recording设置为null")
        }
        // 注意：不立即设置 isRecording = false，让 Finalize 事件统一处理状态
    }
    
    private fun startRecordingTimer() {
        resetVibrationFlags()
        // A self-reposting runnable that runs every 100 ms. It stops rescheduling once isRecording
        // is false or the limit is reached, and stopRecordingTimer removes it.
        recordingTimer.post(object : Runnable {
            override fun run() {
                if (isRecording) {
                    val duration = System.currentTimeMillis() - recordingStartTime
                    // Whole seconds are used for the clock and the vibration cues.
                    val durationSeconds = (duration / 1000).toInt()
                    
                    // 计算进度条进度 (30秒对应30步)
                    val progressSteps = (duration.toFloat() / maxRecordingDuration * 30).toInt()
                    
                    binding.tvRecordingTime.text = String.format("%02d:%02d", 
                        durationSeconds / 60, durationSeconds % 60)
                    // For example, at 12,345 ms elapsed, durationSeconds is 12 and the clock shows
                    // 00:12. Progress is 12345 / 30000 * 30 = 12.3, truncated to 12, which is one
                    // step per second on a 30-step scale.
                    binding.progressRecording.progress = progressSteps
                    
                    // 处理倒计时震动提醒
                    handleCountdownVibration(durationSeconds)
                    
                    // At 30,000 ms or more, the flag is set first so that the still-held button's
                    // release is ignored. Then the recording stops, and return leaves the runnable
                    // unposted.
                    if (duration >= maxRecordingDuration) {
                        // 达到30秒上限，自动停止录像并设置标志位
                        isAutoStoppedRecording = true
                        FileLogger.d("CameraXCameraActivity", "录视频达到30秒上限，自动结束并设置标志位")
                        stopRecording()
                        return
                    }
                    
                    // Reposts itself only while recording continues under the limit.
                    recordingTimer.postDelayed(this, 100)
                }
            }
        })
    }
    
    private fun resetVibrationFlags() {
        // Clearing the flags lets a new recording vibrate again at seconds 25 to 29.
        hasVibrated25s = false
        hasVibrated26s = false
        hasVibrated27s = false
        hasVibrated28s = false
        hasVibrated29s = false
    }
    
    private fun handleCountdownVibration(seconds: Int) {
        val vibrator = this.vibrator
        // Without a vibrator service or vibrator hardware, the countdown is silent.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return
        }
        
        try {
            // Seconds 25 to 28 each give one 100 ms pulse, and second 29 gives a 150 ms pulse.
            // Because of the flags, each second vibrates only once.
            when (seconds) {
                25 -> {
                    if (!hasVibrated25s) {
                        performVibration(vibrator, 100) // 短震动
                        hasVibrated25s = true
                        FileLogger.d("CameraXCameraActivity", "倒计时震动提醒: 25秒")
                    }
                }
                26 -> {
                    if (!hasVibrated26s) {
                        performVibration(vibrator, 100) // 短震动
                        hasVibrated26s = true
                        FileLogger.d("CameraXCameraActivity", "倒计时震动提醒: 26秒")
                    }
                }
                27 -> {
                    if (!hasVibrated27s) {
                        performVibration(vibrator, 100) // 短震动
                        hasVibrated27s = true
                        FileLogger.d("CameraXCameraActivity", "倒计时震动提醒: 27秒")
                    }
                }
                28 -> {
                    if (!hasVibrated28s) {
                        performVibration(vibrator, 100) // 短震动
                        hasVibrated28s = true
                        FileLogger.d("CameraXCameraActivity", "倒计时震动提醒: 28秒")
                    }
                }
                29 -> {
                    if (!hasVibrated29s) {
                        performVibration(vibrator, 150) // 稍长一点的震动，提示最后一秒
                        hasVibrated29s = true
                        FileLogger.d("CameraXCameraActivity", "倒计时震动提醒: 29秒（最后一秒）")
                    }
                }
            }
        } catch (e: Exception) {
            // A vibration failure is logged and never interrupts the recording.
            FileLogger.e("CameraXCameraActivity", "震动失败: ${e.message}")
        }
    }
    
    private fun performVibration(vibrator: Vibrator, duration: Long) {
        // API 26 and later use VibrationEffect at the default amplitude; earlier versions use the
        // older duration-only call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(duration)
        }
    }
    
    private fun stopRecordingTimer() {
        // Passing null removes every callback and message on recordingTimer, including a
        // long-press runnable that has not fired yet.
        recordingTimer.removeCallbacksAndMessages(null)
    }
    
    private fun updateRecordingUI() {
        // Entering the recording state shows the time and an empty progress bar, and leaving it
        // hides both.
        if (isRecording) {
            binding.tvRecordingTime.visibility = android.view.View.VISIBLE
            binding.layoutRecordingProgress.visibility = android.view.View.VISIBLE
            binding.progressRecording.progress = 0
        } else {
            binding.tvRecordingTime.visibility = android.view.View.GONE
            binding.layoutRecordingProgress.visibility = android.view.View.GONE
        }
    }
    
    /**
     * 进入全屏录像模式
     */
    private fun enterFullscreenRecordingMode() {
        // Called from the Start event on the main thread, so runOnUiThread runs the block at once.
        runOnUiThread {
            FileLogger.d("CameraXCameraActivity", "进入全屏录像模式")

            
            // 隐藏顶部工具栏
            binding.topToolbar.visibility = android.view.View.GONE
            
            // 调整preview的布局，让它填满父布局
            val previewParams = binding.previewView.layoutParams as ConstraintLayout.LayoutParams
            // The preview is anchored to the parent's top and bottom and detached from the toolbar
            // and controls, so it fills the screen behind them.
            previewParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            previewParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            previewParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            previewParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            binding.previewView.layoutParams = previewParams
            
            // 调整底部控制栏位置，固定在父布局底部
            val controlsParams = binding.bottomControls.layoutParams as ConstraintLayout.LayoutParams
            // The controls are pinned to the parent's bottom and sides, with their top left
            // unconstrained.
            controlsParams.topToTop = ConstraintLayout.LayoutParams.UNSET
            controlsParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            controlsParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            controlsParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            controlsParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            binding.bottomControls.layoutParams = controlsParams
            
            // 确保底部控制栏可见且在最上层
            binding.bottomControls.visibility = android.view.View.VISIBLE
            // The controls and the progress overlay are raised so the full-screen preview does not
            // cover them.
            binding.bottomControls.bringToFront()
            binding.layoutRecordingProgress.bringToFront()
            
            // 设置底部区域的半透明效果，增强与取景区域的区别
            binding.bottomControls.alpha = 0.6f // 60%不透明度
            
            // 添加黑色背景，让底部区域更明显
            binding.bottomControls.setBackgroundColor(
                androidx.core.content.ContextCompat.getColor(this, android.R.color.black)
            )
            
            // 确保previewView可点击，用于停止录像
            binding.previewView.setOnClickListener {
                // A tap on the preview ends the recording the same way a button release does.
                // exitFullscreenRecordingMode removes this listener.
                if (isRecording) {
                    FileLogger.d("CameraXCameraActivity", "全屏模式下点击屏幕停止录像")
                    stopRecording()
                }
            }

        }
    }
    
    /**
     * 退出全屏录像模式
     */
    private fun exitFullscreenRecordingMode() {
        // Called from Finalize, so every recording, successful or failed, leaves full-screen mode.
        runOnUiThread {
            FileLogger.d("CameraXCameraActivity", "退出全屏录像模式")

            
            // 显示顶部工具栏
            binding.topToolbar.visibility = android.view.View.VISIBLE
            
            // 恢复preview的约束
            val previewParams = binding.previewView.layoutParams as ConstraintLayout.LayoutParams
            previewParams.topToTop = ConstraintLayout.LayoutParams.UNSET
            previewParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            // Restores the toolbar, preview, controls chain by pointing the preview at the toolbar
            // and the controls by id.
            previewParams.topToBottom = binding.topToolbar.id
            previewParams.bottomToTop = binding.bottomControls.id
            binding.previewView.layoutParams = previewParams
            
            // 恢复底部控制栏的约束
            val controlsParams = binding.bottomControls.layoutParams as ConstraintLayout.LayoutParams
            controlsParams.topToTop = ConstraintLayout.LayoutParams.UNSET
            // The controls sit below the preview again while staying pinned to the parent's
            // bottom.
            controlsParams.topToBottom = binding.previewView.id
            controlsParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            controlsParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            controlsParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            binding.bottomControls.layoutParams = controlsParams
            
            // 重置底部控制栏为正常样式
            binding.bottomControls.visibility = android.view.View.VISIBLE
            binding.bottomControls.alpha = 1.0f
            // Removing the background drops the black colour set on entry, and alpha returns to
            // fully opaque.
            binding.bottomControls.background = null
            
            // 移除全屏模式的点击监听器
            binding.previewView.setOnClickListener(null)

        }
    }
    
    /**
     * True only when every basic permission is granted.
     */
    private fun allBasicPermissionsGranted() = BASIC_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * True only when every storage permission for the running API level is granted.
     */
    private fun allStoragePermissionsGranted() = STORAGE_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    private fun requestBasicPermissions() {
        // The result is handled in basicPermissionLauncher, which either starts the camera or
        // finishes.
        basicPermissionLauncher.launch(BASIC_PERMISSIONS)
    }
    
    private fun requestStoragePermissions() {
        // The result is handled in storagePermissionLauncher, which saves the parked file on a
        // grant.
        storagePermissionLauncher.launch(STORAGE_PERMISSIONS)
    }
    
    @Deprecated("使用分离的权限检查方法")
    private fun allPermissionsGranted() = allBasicPermissionsGranted()
    
    @Deprecated("使用分离的权限检查方法")
    private fun requestPermissions() {
        basicPermissionLauncher.launch(BASIC_PERMISSIONS)
    }
    
    override fun onBackPressed() {
        // Inside a preview, back returns to the camera instead of leaving the screen.
        if (isPreviewMode) {
            hidePreview()
        } else {
            super.onBackPressed()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Also clears recordingTimer callbacks and releases the player, so no tick or playback
        // outlives the activity.
        cameraExecutor.shutdown()
        stopRecordingTimer()
        releaseExoPlayer()
    }

    
    private fun getAvailableInternalMemorySize(): Long {
        // Free bytes are availableBlocks * blockSize. For example, 10,000 blocks of 4,096 bytes is
        // 40,960,000 bytes, which is below the 50 MB that startRecording requires.
        val path: File = filesDir
        val stat = android.os.StatFs(path.path)
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong
        return availableBlocks * blockSize
    }

    /**
     * 获取兼容的文件路径格式，确保与其他功能兼容
     * 统一使用路径格式而不是URI格式
     */
    internal fun getCompatibleFilePath(uri: String): String {
        return when {
            // 如果已经是路径格式，直接返回
            !uri.startsWith("content://") && !uri.startsWith("file://") -> uri
            // 如果是content://格式，直接返回原URI
            uri.startsWith("content://") -> uri
            // 如果是file://格式，去掉前缀
            uri.startsWith("file://") -> uri.removePrefix("file://")
            else -> uri
        }
    }
    
    /**
     * 获取用于预览的URI格式，统一使用FileProvider URI
     * 注意：实际返回的是String类型的URI，兼容原有的capturedPhotoUri/capturedVideoUri类型
     */
    internal fun getPreviewUri(uri: String): String {
        return when {
            // 如果已经是content://格式，直接返回
            uri.startsWith("content://") -> uri
            // 如果是file://格式，通过FileProvider转换
            uri.startsWith("file://") -> {
                // Uri.parse(...).path decodes percent escapes; the prefix-stripped text is used
                // only when no path is found.
                val file = File(Uri.parse(uri).path ?: uri.removePrefix("file://"))
                androidx.core.content.FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    file
                ).toString()
            }
            // 如果是纯路径格式，通过FileProvider转换
            else -> {
                // A bare path goes through the same FileProvider conversion.
                val file = File(uri)
                androidx.core.content.FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    file
                ).toString()
            }
        }
    }

    /**
     * 打开媒体浏览器，以预览模式显示单张照片
     */
    internal fun openMediaViewerForPhoto(filePath: String) {
        try {
            // May throw from FileProvider; the catch below turns that into a toast.
            val previewUri = getPreviewUri(filePath)
            // 仅包含这一张照片
            val items = listOf(
                com.example.dkchat.ui.media.MediaItem(
                    id = filePath,
                    type = MediaType.IMAGE,
                    url = previewUri,
                    timestamp = System.currentTimeMillis()
                )
            )
            // 从索引0开始，使用预览模式
            MediaViewerActivity.start(this, items, currentIndex = 0, isPreviewMode = true)
        } catch (e: Exception) {
            // Any failure, including one from FileProvider or from starting the viewer, shows the
            // exception's message in a toast.
            ToastUtils.showToast(this, "打开预览失败: ${e.message}")
        }
    }
}
