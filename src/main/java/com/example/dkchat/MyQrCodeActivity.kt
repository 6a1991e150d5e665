/*
 * Shows the signed-in user's profile card with a QR code of their account, and lets the user copy
 * the account, save the card as a JPEG to the gallery, scan someone else's code, and toggle phone
 * and account search. onCreate binds the views, fills them from UserManager's current user, and
 * only then wires the listeners. The account-search switch drives isQrCodeEnabled, which decides
 * whether the code is generated and shown. Every switch change is pushed to the server by
 * saveSearchSettings, and a scan result is reduced to an account by scannedAccount and handed to
 * AddFriendActivity.
 */
package com.example.dkchat

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import coil.load
import coil.transform.CircleCropTransformation

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.PermissionPurposeDialog
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * All view fields are lateinit and can be used only after initViews has run inside onCreate.
 */
class MyQrCodeActivity : AppCompatActivity() {
    private lateinit var ivUserAvatar: ImageView
    private lateinit var tvUsername: TextView
    private lateinit var layoutIdContainer: LinearLayout
    private lateinit var tvUserId: TextView
    private lateinit var ivCopyId: ImageView
    private lateinit var ivQrCode: ImageView
    private lateinit var disabledQrLayout: LinearLayout
    private lateinit var tvQrTip: TextView
    private lateinit var btnSaveToPhone: Button
    private lateinit var btnScan: TextView
    private lateinit var btnEnableQrCode: Button
    private lateinit var qrCodeContainer: FrameLayout
    private lateinit var btnBack: ImageButton
    private lateinit var switchPhoneSearch: Switch
    private lateinit var switchAccountSearch: Switch

    /**
     * Holds the most recent bitmap built by generateQrCode. It is null until a code has been
     * generated, and a failed generation leaves the previous bitmap in place.
     */
    private var qrCodeBitmap: Bitmap? = null
    /**
     * Mirrors the account-search switch: true shows the code and the save button, false shows the
     * disabled layout. It starts true, and loadUserInfo overwrites it from enableAccountSearch.
     */
    private var isQrCodeEnabled = true

    companion object {
        private const val TAG = "MyQrCodeActivity"
        /**
         * onRequestPermissionsResult matches on this code for the write-storage requests made by
         * checkStoragePermission and showCustomPermissionDialog.
         */
        private const val PERMISSION_REQUEST_WRITE_STORAGE = 101

        // 支持 dkchat://addfriend?account=xxx（或 q=xxx）或直接账号
        fun scannedAccount(content: String): String {
            var account = content.trim()
            if (account.lowercase().startsWith("dkchat://addfriend")) {
                val uri = Uri.parse(account)
                account = uri.getQueryParameter("account") ?: uri.getQueryParameter("q") ?: account
            }
            return account
        }
    }

    /**
     * This dialog is shown after a denied storage request. It cannot be dismissed by tapping
     * outside, so the user must grant, cancel or open settings. Granting re-requests with the same
     * request code, so a further denial comes back here.
     */
    private fun showCustomPermissionDialog() {
        FileLogger.d(TAG, "显示自定义权限对话框")
        AlertDialog.Builder(this)
            .setTitle("需要存储权限")
            .setMessage("保存二维码到相册需要存储权限，请在下一步中授予权限。")
            .setPositiveButton("授予权限") { _, _ ->
                FileLogger.d(TAG, "用户点击了授予权限按钮")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_WRITE_STORAGE
                )
            }
            .setNegativeButton("取消") { dialog, _ ->
                FileLogger.d(TAG, "用户取消了权限请求")
                dialog.dismiss()
            }
            .setNeutralButton("去设置") { _, _ ->
                FileLogger.d(TAG, "用户选择去设置页面")
                openAppSettings()
            }
            .setCancelable(false)
            .show()
    }

    private fun openAppSettings() {
        FileLogger.d(TAG, "打开应用设置页面")
        // Opens the system details page for this app's own package, where permissions can be
        // switched on by hand. It is used after a permanent camera denial and from the storage
        // dialog.
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置状态栏为白色背景，深色图标
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.parseColor("#F5F5F5")
        // Light appearance gives the system bars dark icons, so they stay visible on the white and
        // light-grey bar colours set just above.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        setContentView(R.layout.activity_my_qrcode)

        // Order matters here. loadUserInfo sets the switches' checked state before
        // setupClickListeners attaches their listeners, so filling in user data does not trigger
        // saveSearchSettings or a server call.
        initViews()
        loadUserInfo()
        setupClickListeners()
    }

    private fun initViews() {
        ivUserAvatar = findViewById(R.id.ivUserAvatar)
        tvUsername = findViewById(R.id.tvUsername)
        layoutIdContainer = findViewById(R.id.layoutIdContainer)
        tvUserId = findViewById(R.id.tvUserId)
        ivCopyId = findViewById(R.id.ivCopyId)
        ivQrCode = findViewById(R.id.ivQrCode)
        disabledQrLayout = findViewById(R.id.disabledQrLayout)
        tvQrTip = findViewById(R.id.tvQrTip)
        btnSaveToPhone = findViewById(R.id.btnSaveToPhone)
        btnScan = findViewById(R.id.btnScan)
        btnEnableQrCode = findViewById(R.id.btnEnableQrCode)
        qrCodeContainer = findViewById(R.id.qrCodeContainer)
        btnBack = findViewById(R.id.btnBack)
        switchPhoneSearch = findViewById(R.id.switchPhoneSearch)
        switchAccountSearch = findViewById(R.id.switchAccountSearch)
    }

    private fun loadUserInfo() {
        val currentUser = UserManager.getCurrentUser(this)
        // When no user is stored, every view keeps its layout default and isQrCodeEnabled stays
        // true, but no code is generated.
        if (currentUser != null) {
            // The display name falls back to the account when the username is blank or whitespace
            // only.
            tvUsername.text = if (currentUser.username.isNotBlank()) currentUser.username else currentUser.account
            tvUserId.text = currentUser.account

            // Load avatar（跳过 GIF，使用默认头像）
            val avatarUrl = currentUser.faceURL.trim()
            // The GIF check looks only at the URL suffix after lowercasing. "a.GIF" gets the
            // placeholder, while "a.gif?x=1" is passed to Coil. The placeholder is used both while
            // loading and on error.
            if (avatarUrl.isNotEmpty() && !avatarUrl.lowercase().endsWith(".gif")) {
                ivUserAvatar.load(avatarUrl) {
                    transformations(CircleCropTransformation())
                    placeholder(R.drawable.bg_avatar_placeholder)
                    error(R.drawable.bg_avatar_placeholder)
                }
            } else {
                ivUserAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
            }

            // Load search settings from user info
            isQrCodeEnabled = currentUser.enableAccountSearch
            switchPhoneSearch.isChecked = currentUser.enablePhoneSearch
            switchAccountSearch.isChecked = currentUser.enableAccountSearch

            // Update QR code visibility based on enableAccountSearch
            updateQrCodeVisibility()

            // Generate QR code if enabled
            if (isQrCodeEnabled) {
                // The QR payload is the bare account, not an addfriend link. scannedAccount
                // accepts both forms when the code is read back.
                generateQrCode(currentUser.account)
            }
        }
    }

    /**
     * This method only toggles views and the tip text. It neither generates nor clears the bitmap,
     * so an earlier code stays in ivQrCode while it is hidden.
     */
    private fun updateQrCodeVisibility() {
        if (isQrCodeEnabled) {
            // 显示二维码
            ivQrCode.visibility = View.VISIBLE
            disabledQrLayout.visibility = View.GONE
            btnSaveToPhone.visibility = View.VISIBLE
            btnEnableQrCode.visibility = View.GONE
            tvQrTip.text = "扫一扫上面的二维码图案，加我为朋友"
        } else {
            // 隐藏二维码，显示禁用提示
            ivQrCode.visibility = View.GONE
            disabledQrLayout.visibility = View.VISIBLE
            btnSaveToPhone.visibility = View.GONE
            btnEnableQrCode.visibility = View.VISIBLE
            tvQrTip.text = "账号搜索已关闭，无法通过二维码添加好友"
        }
    }

    private fun setupClickListeners() {
        // Back button
        btnBack.setOnClickListener {
            finish()
        }

        // Copy ID button
        ivCopyId.setOnClickListener {
            // Copies whatever tvUserId shows, which loadUserInfo sets to the account.
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("用户ID", tvUserId.text)
            clipboard.setPrimaryClip(clip)
            ToastUtils.showToast(this, "ID已复制到剪贴板")
        }

        // Save to phone button
        btnSaveToPhone.setOnClickListener {
            FileLogger.d(TAG, "保存按钮被点击")
            // From Android 10 on, the card is saved straight away, with no storage permission
            // check. Below that, checkStoragePermission does the request and the saving itself,
            // and it returns false, so this branch never saves a second time.
            PermissionPurposeDialog.showIfNeeded(this, PermissionPurposeDialog.PermissionType.STORAGE, feature = "save_qr") {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    saveQrCodeToGallery()
                } else {
                    if (checkStoragePermission()) {
                        saveQrCodeToGallery()
                    }
                }
            }
        }

        // Scan button
        btnScan.setOnClickListener {
            PermissionPurposeDialog.showIfNeeded(this, PermissionPurposeDialog.PermissionType.CAMERA, feature = "scan_qr") {
                // If the camera is already granted, the scanner starts at once. Otherwise
                // cameraPermissionLauncher asks, and its callback either continues the scan or
                // handles the denial.
                if (androidx.core.content.ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    launchScanInternal()
                } else {
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }
        }

        // Enable QR code button
        btnEnableQrCode.setOnClickListener {
            // 开启账号搜索来启用二维码
            switchAccountSearch.isChecked = true
        }

        // Phone search switch
        switchPhoneSearch.setOnCheckedChangeListener { _, _ ->
            saveSearchSettings()
        }

        // Account search switch
        switchAccountSearch.setOnCheckedChangeListener { _, isChecked ->
            isQrCodeEnabled = isChecked
            // Setting isChecked from code, as the enable button does, also fires this listener.
            // Both paths therefore update visibility, regenerate the code and push the settings.
            updateQrCodeVisibility()

            // 如果开启账号搜索，重新生成二维码
            val currentUser = UserManager.getCurrentUser(this)
            // The account is read again from UserManager rather than from the views. Turning the
            // switch off only hides the code; it does not clear it.
            if (currentUser != null && isQrCodeEnabled) {
                generateQrCode(currentUser.account)
            }

            // Runs for both on and off, sending the states both switches hold at this moment.
            saveSearchSettings()
        }

        // Avatar click
        ivUserAvatar.setOnClickListener {
            // If EditProfileActivity cannot be started, the failure is swallowed and nothing is
            // shown.
            try {
                startActivity(Intent(this, EditProfileActivity::class.java))
            } catch (_: Exception) { }
        }
    }

    /**
     * This is registered as a property initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. Null contents means the scan was cancelled or nothing
     * was read.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val content = result.contents
        if (content != null) {
            handleScanResult(content)
        } else {
            ToastUtils.showToast(this, "未识别到二维码")
        }
    }

    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchScanInternal()
            } else {
                // After a denial, a false rationale flag means the user chose not to be asked
                // again, or the system will not show the dialog, so the user is sent to settings.
                // A true flag is a plain denial and only shows a toast.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    ToastUtils.showToast(this, "您已永久拒绝相机权限，将为您跳转到设置页面开启权限")
                    openAppSettings()
                } else {
                    ToastUtils.showToast(this, "需要相机权限才能扫描二维码")
                }
            }
        }

    private fun launchScanInternal() {
        // Only QR codes are decoded, in the portrait capture activity with its orientation locked.
        // No barcode image is attached to the result.
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("请对准二维码")
            setBeepEnabled(true)
            setCaptureActivity(PortraitCaptureActivity::class.java)
            setOrientationLocked(true)
            setBarcodeImageEnabled(false)
        }
        qrScanLauncher.launch(options)
    }

    private fun handleScanResult(content: String) {
        // The extracted account reaches AddFriendActivity as the "extra_preset_query" extra. Any
        // failure to start that activity becomes a toast.
        val account = scannedAccount(content)
        // 打开 AddFriendActivity 并预填账号
        try {
            val intent = Intent(this, AddFriendActivity::class.java).apply {
                putExtra("extra_preset_query", account)
            }
            startActivity(intent)
        } catch (_: Exception) {
            ToastUtils.showToast(this, "无法打开添加好友页面")
        }
    }

    private fun generateQrCode(content: String) {
        try {
            val writer = MultiFormatWriter()
            // Each set module becomes a black pixel and every other pixel white, stored row by row
            // at y*width+x. For a 512-wide matrix, module (x=3, y=2) lands at index 2*512+3 =
            // 1027.
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, 512, 512)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    pixels[offset + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

            qrCodeBitmap = bitmap
            ivQrCode.setImageBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showToast(this, "生成二维码失败")
        }
    }

    private fun saveSearchSettings() {
        // With no stored user, nothing is sent and the switches keep their new state.
        val currentUser = UserManager.getCurrentUser(this) ?: return
        // The update call takes a nickname as its first part, so the current display name is sent
        // alongside the two flags, with the same username-or-account fallback as loadUserInfo.
        val currentNickname = if (currentUser.username.isNotBlank()) currentUser.username else currentUser.account

        val enablePhoneSearch = switchPhoneSearch.isChecked
        val enableAccountSearch = switchAccountSearch.isChecked

        // The coroutine runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        // The CancellationException is rethrown so that cancellation is not reported as a failed
        // update.
        lifecycleScope.launch {
            try {
                val map = currentNickname.toRequestBody("text/plain".toMediaTypeOrNull())
                // Each flag is sent as a text/plain part holding "1" or "0".
                val cPhone = (if (enablePhoneSearch) "1" else "0").toRequestBody("text/plain".toMediaTypeOrNull())
                val cAccount = (if (enableAccountSearch) "1" else "0").toRequestBody("text/plain".toMediaTypeOrNull())
                val response = RetrofitClient.api.updateUser(map, cPhone, cAccount, null)
                // Success requires both an HTTP success and a body code equal to 10000. Anything
                // else shows the server's msg, or a generic text when the body is missing.
                if (response.isSuccessful && response.body()?.code == 10000) {
                    // 保存成功后刷新本地缓存的 userInfo
                    UserManager.verifyUserToken(this@MyQrCodeActivity) { }
                } else {
                    ToastUtils.showToast(this@MyQrCodeActivity, response.body()?.msg ?: "更新失败")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(this@MyQrCodeActivity, "更新失败: ${e.message}")
            }
        }
    }

    /**
     * Saves a snapshot of the whole card view, not just qrCodeBitmap. The ID row is hidden first
     * so it is left out of the image, and the finally block restores it even after the early
     * return.
     */
    private fun saveQrCodeToGallery() {
        // 1. 临时隐藏ID显示
        val originalVisibility = layoutIdContainer.visibility
        layoutIdContainer.visibility = View.GONE

        try {
            // 2. 获取并测量视图
            val card = findViewById<View>(R.id.cardQrCode)

            // 宽度固定，高度不受限地重新测量并布局
            card.measure(
                View.MeasureSpec.makeMeasureSpec(card.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(card.height, View.MeasureSpec.UNSPECIFIED)
            )
            // Measuring with the card's current width and an unspecified height lets the card
            // shrink now that the ID row is gone. layout keeps left, top and right and moves the
            // bottom to the measured height.
            card.layout(card.left, card.top, card.right, card.top + card.measuredHeight)

            // 3. 创建Bitmap
            val width = card.width
            // This reads the height after the relayout. A zero width or height makes createBitmap
            // throw, and the catch turns that into a failure toast.
            val height = card.height

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // 填充白色背景，防止圆角透明
            canvas.drawColor(Color.WHITE)
            // The view's rounded corners are transparent, and JPEG has no alpha, so painting white
            // first makes those corners white in the saved file.
            card.draw(canvas)

            // 4. 保存到系统相册
            val fileName = "DKChat_Card_${System.currentTimeMillis()}.jpg"
            // The millisecond timestamp keeps file names distinct between saves.
            val contentValues = android.content.ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // On Android 10 and later, RELATIVE_PATH places the file in a Pictures subfolder,
                // and IS_PENDING=1 hides the entry until writing is done. Earlier versions create
                // that folder by hand and give its absolute path in the DATA column.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DKChat")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                } else {
                    val imagesDir = android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_PICTURES
                    )
                    val dkchatDir = File(imagesDir, "DKChat")
                    if (!dkchatDir.exists()) dkchatDir.mkdirs()
                    put(MediaStore.MediaColumns.DATA, File(dkchatDir, fileName).absolutePath)
                }
            }

            val resolver = contentResolver
            // insert returns null when no entry can be created. The return below still runs the
            // finally block.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            if (uri == null) {
                FileLogger.e(TAG, "无法创建MediaStore条目")
                ToastUtils.showToast(this, "保存失败: 无法创建MediaStore条目")
                return
            }

            // The card is written as a JPEG at quality 100, and use closes the stream whether or
            // not compress succeeds.
            resolver.openOutputStream(uri)?.use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
            }

            // Clearing IS_PENDING makes the finished image visible to the gallery and to other
            // apps.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                contentValues.clear()
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, contentValues, null, null)
            }

            // 在Android 10以下，可能需要发送媒体扫描广播
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                // Before Android 10, a media scan broadcast is sent for the new content URI.
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = uri
                sendBroadcast(intent)
            }

            FileLogger.d(TAG, "我的二维码已成功保存到相册")
            ToastUtils.showToast(this, "我的二维码已保存到相册")
        } catch (e: Exception) {
            e.printStackTrace()
            FileLogger.e(TAG, "保存失败: ${e.message}")
            ToastUtils.showToast(this, "保存失败: ${e.message}")
        } finally {
            // 5. 恢复ID显示
            layoutIdContainer.visibility = originalVisibility
            // 重置view状态
            findViewById<View>(R.id.cardQrCode).requestLayout()
        }
    }

    /**
     * Shows the purpose dialog again, then asks for write storage if it is missing; the answer
     * arrives in onRequestPermissionsResult. If the permission is already held, it saves directly
     * from the callback. It returns false on every path.
     */
    private fun checkStoragePermission(): Boolean {
        PermissionPurposeDialog.showIfNeeded(this, PermissionPurposeDialog.PermissionType.STORAGE, feature = "save_qr") {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_WRITE_STORAGE
                )
            } else {
                saveQrCodeToGallery()
            }
        }
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this activity's storage request code is handled. A grant goes straight to saving.
        // Any other outcome, including empty results from an interrupted request, reopens the
        // custom dialog, and the rationale flag is only logged.
        if (requestCode == PERMISSION_REQUEST_WRITE_STORAGE) {
            FileLogger.d(TAG, "收到存储权限请求结果: ${if (grantResults.isEmpty()) "无结果" else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) "已授权" else "已拒绝"}")

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileLogger.d(TAG, "存储权限已授予，准备保存二维码到相册")
                saveQrCodeToGallery()
            } else {
                val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                FileLogger.d(TAG, "存储权限被拒绝，shouldShowRequestPermissionRationale: $shouldShow")

                // 显示自定义权限申请对话框
                FileLogger.d(TAG, "显示自定义权限对话框")
                showCustomPermissionDialog()
            }
        }
    }
}
