/*
 * Lets the signed-in user edit their display name, search-visibility switches, gender and avatar,
 * and saves each edit to the server automatically. Fields are prefilled from UserManager, and the
 * gender is fetched separately from the server. A new avatar goes through the media permission,
 * the system gallery, a square UCrop crop and 512-pixel compression before it is previewed. Every
 * edit calls triggerAutoSave, which restarts a delay before saveProfile runs, and saveProfile uses
 * isSaving and savePending so only one upload runs at a time. On open, an existing avatar larger
 * than the size threshold is downloaded, recompressed and saved again.
 */
package com.example.dkchat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.utils.CameraUtils
import com.example.dkchat.utils.PermissionPurposeDialog
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class EditProfileActivity : AppCompatActivity() {
    /**
     * True from the moment saveProfile launches its upload until that coroutine's finally block
     * runs.
     */
    private var isSaving = false
    /**
     * A Boolean, not a counter, so any number of saves requested during one upload collapse into a
     * single follow-up save.
     */
    private var savePending = false
    private lateinit var ivAvatar: ImageView
    private lateinit var etUsername: EditText
    private lateinit var tvPhone: TextView
    private lateinit var tvGender: TextView
    private lateinit var switchPhoneSearch: Switch
    private lateinit var switchAccountSearch: Switch
    private lateinit var layoutPhoneSearch: LinearLayout
    private lateinit var layoutGender: LinearLayout
    /**
     * Set by a crop or by the automatic recompression, and never cleared here, so every later save
     * sends this file again as the faceFile part.
     */
    private var selectedAvatarFile: File? = null
    /**
     * Gender codes: 0 means unset, and 1 and 2 are the two choices in the dialog.
     */
    private var selectedGender: Int = 0
    /**
     * Last gender the server confirmed; saveProfile sends the gender only when selectedGender
     * differs from this.
     */
    private var originalGender: Int = 0
    /**
     * Pending delayed save; each triggerAutoSave cancels it and replaces it.
     */
    private var saveDebounceJob: Job? = null

    companion object {
        /**
         * Matched in onRequestPermissionsResult to resume opening the gallery.
         */
        private const val REQUEST_GALLERY_PERMISSION = 2001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        ivAvatar = findViewById(R.id.ivAvatar)
        etUsername = findViewById(R.id.etUsername)
        tvPhone = findViewById(R.id.tvPhone)
        tvGender = findViewById(R.id.tvGender)
        switchPhoneSearch = findViewById(R.id.switchPhoneSearch)
        switchAccountSearch = findViewById(R.id.switchAccountSearch)
        layoutPhoneSearch = findViewById(R.id.layoutPhoneSearch)
        layoutGender = findViewById(R.id.layoutGender)

        // 返回按钮
        findViewById<ImageButton?>(R.id.btnBack)?.setOnClickListener {
            finish()
        }

        // 回显现有资料
        val current = UserManager.getCurrentUser(this)
        if (current != null) {
            // A blank username falls back to the account. setText runs before the TextWatcher is
            // attached below, so prefilling does not start a save.
            etUsername.setText(if (current.username.isNotBlank()) current.username else current.account)
            // 头像：统一用 faceURL
            val avatarUrl = current.faceURL.trim()
            // GIF or empty URLs get neither a Coil load nor the size check; only the placeholder
            // is shown.
            if (avatarUrl.isNotEmpty() && !avatarUrl.lowercase().endsWith(".gif")) {
                val imageLoader = Coil.imageLoader(ivAvatar.context)
                val request = ImageRequest.Builder(ivAvatar.context)
                    .data(avatarUrl)
                    .target(ivAvatar)
                    .apply {
                        transformations(CircleCropTransformation())
                        placeholder(R.drawable.bg_avatar_placeholder)
                        error(R.drawable.bg_avatar_placeholder)
                    }
                    .build()
                // The size check that follows downloads the avatar a second time with its own
                // connection, in parallel with this Coil load.
                imageLoader.enqueue(request)
                
                // 检查当前头像大小，如果超过20KB则自动压缩
                checkAndCompressAvatar(avatarUrl)
            } else {
                // Gif或空头像，回退为占位
                ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
            }
            val phone = current.phoneNumber
            tvPhone.text = if (!phone.isNullOrBlank()) maskPhone(phone) else "未绑定手机号"
            // With no phone number the phone-search row is hidden, but its switch state is still
            // read and sent on every save.
            layoutPhoneSearch.visibility = if (phone.isNullOrBlank()) View.GONE else View.VISIBLE
            // These switches are set before their listeners are attached further down, so
            // restoring state does not schedule a save.
            switchPhoneSearch.isChecked = current.enablePhoneSearch
            switchAccountSearch.isChecked = current.enableAccountSearch
        }

        // 更改头像点击
        val changeAvatarText = findViewById<TextView>(R.id.tvChangeAvatar)
        // One listener is shared, so tapping the avatar or the text beside it takes the same
        // permission-then-gallery path.
        val openGallery = View.OnClickListener { checkAndOpenSystemGallery() }
        ivAvatar.setOnClickListener(openGallery)
        changeAvatarText.setOnClickListener(openGallery)

        // 打开我的二维码
        findViewById<View?>(R.id.entryMyQr)?.setOnClickListener {
            try {
                // Any failure to start the QR screen is swallowed silently.
                startActivity(Intent(this, MyQrCodeActivity::class.java))
            } catch (_: Exception) {}
        }

        // 性别选择（传统弹窗）
        layoutGender.setOnClickListener { showGenderDialog() }
        // 初始显示
        renderGender(selectedGender)
        // 拉取当前性别（使用 getUserDetailForNearby）
        fetchCurrentGender()

        // 监听输入/开关自动保存（防抖）
        etUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every keystroke restarts the 600 ms timer, so one save follows a pause in typing
            // rather than each character.
            override fun afterTextChanged(s: Editable?) { triggerAutoSave(600) }
        })
        // Toggles use a shorter 300 ms delay because each toggle is a single discrete change.
        switchPhoneSearch.setOnCheckedChangeListener { _, _ -> triggerAutoSave(300) }
        switchAccountSearch.setOnCheckedChangeListener { _, _ -> triggerAutoSave(300) }
    }

    /**
     * Keeps the first 3 and last 4 characters, so "12345678901" becomes "123****8901". Strings
     * shorter than 7 characters are returned unmasked.
     */
    private fun maskPhone(phone: String): String {
        return if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else phone
    }

    /**
     * Any code other than 1 or 2, including 0, shows the unset label.
     */
    private fun renderGender(code: Int) {
        tvGender.text = if (code == 1) "男" else if (code == 2) "女" else "未设置"
    }

    /**
     * The result is applied only on an HTTP success whose body code is 10000. Errors are ignored,
     * leaving gender 0. coerceIn clamps out-of-range values, so 5 becomes 2 and -1 becomes 0.
     */
    private fun fetchCurrentGender() {
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.api.getUserDetailForNearby()
                if (resp.isSuccessful) {
                    val body = resp.body()
                    if (body?.code == 10000) {
                        val g = body.data?.gender ?: 0
                        originalGender = g.coerceIn(0, 2)
                        selectedGender = originalGender
                        renderGender(selectedGender)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    private fun showGenderDialog() {
        val items = arrayOf("男", "女")
        // Converts a gender code to a dialog index: 1 becomes 0, 2 becomes 1, and unset becomes
        // -1, which leaves no item checked.
        val checked = when (selectedGender) { 1 -> 0; 2 -> 1; else -> -1 }
        AlertDialog.Builder(this)
            .setTitle("选择性别")
            .setSingleChoiceItems(items, checked) { dialog, which ->
                selectedGender = if (which == 0) 1 else 2
                // Picking an item updates the label right away, then schedules a 200 ms save and
                // closes the dialog; cancelling changes nothing.
                renderGender(selectedGender)
                triggerAutoSave(200)
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The purpose dialog comes first, then the permission is chosen by API level:
     * READ_MEDIA_IMAGES on 33 and later, READ_EXTERNAL_STORAGE before that. If the permission is
     * missing, the flow continues in onRequestPermissionsResult.
     */
    private fun checkAndOpenSystemGallery() {
        PermissionPurposeDialog.showIfNeeded(this, PermissionPurposeDialog.PermissionType.MEDIA, "avatar") {
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                openSystemGalleryInternal()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_GALLERY_PERMISSION)
            }
        }
    }

    private fun openSystemGalleryInternal() {
        // Only the first picked item goes on to cropping; a cancelled pick does nothing.
        PictureSelector.create(this)
            .openSystemGallery(SelectMimeType.ofImage())
            .forSystemResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    result.firstOrNull()?.let { startAvatarCrop(it) }
                }
                override fun onCancel() {}
            })
    }

    private fun startAvatarCrop(media: LocalMedia) {
        try {
            // Takes the first non-null of path, realPath and availablePath; if all are null or
            // empty, a toast is shown and nothing else happens.
            val pathOrUri = media.path ?: media.realPath ?: media.availablePath
            if (pathOrUri.isNullOrEmpty()) {
                ToastUtils.showToast(this, "未获取到图片路径")
                return
            }
            // A content URI is judged by its MIME type from the ContentResolver, and a lookup
            // failure counts as not a GIF. A plain file path is judged by its extension.
            val isGif = if (pathOrUri.startsWith("content://")) {
                try {
                    val mt = contentResolver.getType(Uri.parse(pathOrUri))
                    mt?.lowercase(Locale.getDefault())?.contains("gif") == true
                } catch (_: Exception) { false }
            } else {
                pathOrUri.lowercase(Locale.getDefault()).endsWith(".gif")
            }
            if (isGif) {
                ToastUtils.showToast(this, "不支持GIF头像")
                return
            }
            val sourceUri = if (pathOrUri.startsWith("content://")) Uri.parse(pathOrUri) else Uri.fromFile(File(pathOrUri))
            // The millisecond timestamp gives each crop a separate output file in the cache
            // directory.
            val destFile = File(cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg")
            val destUri = Uri.fromFile(destFile)
            val options = UCrop.Options().apply {
                setCompressionQuality(90)
                setHideBottomControls(false)
                setFreeStyleCropEnabled(false)
                setToolbarTitle("裁剪头像")
                setShowCropFrame(true)
                setShowCropGrid(true)
            }
            // The input, output and 1:1 aspect extras are set directly. With freestyle cropping
            // disabled, the result is always square; the options bundle is then merged on top.
            val intent = Intent(this, UCropActivity::class.java).apply {
                putExtra("com.yalantis.ucrop.InputUri", sourceUri)
                putExtra("com.yalantis.ucrop.OutputUri", destUri)
                putExtra("com.yalantis.ucrop.AspectRatioX", 1f)
                putExtra("com.yalantis.ucrop.AspectRatioY", 1f)
                putExtras(options.optionBundle)
            }
            // The result comes back in onActivityResult under UCrop.REQUEST_CROP.
            startActivityForResult(intent, UCrop.REQUEST_CROP)
        } catch (e: Exception) {
            ToastUtils.showToast(this, "打开裁剪失败: ${e.message}")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // A cancelled crop matches neither branch and is ignored. A missing output URI also
            // returns without changes.
            requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK && data != null -> {
                val out = UCrop.getOutput(data) ?: return
                applyCroppedOutput(out)
            }
            requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR && data != null -> {
                val err = UCrop.getError(data)?.message ?: "未知错误"
                ToastUtils.showToast(this, "裁剪失败: $err")
            }
        }
    }

    private fun applyCroppedOutput(outputUri: Uri) {
        try {
            // A content URI is compressed from the URI. A file URI is compressed from its path and
            // falls back to the raw crop if compression returns null. A null from the content
            // branch falls back to the URI path, and without a path the method returns.
            val compressedPath = when (outputUri.scheme?.lowercase()) {
                "content" -> CameraUtils.compressSquareImageFromUri(this, outputUri, 512)
                else -> {
                    val p = outputUri.path ?: return
                    CameraUtils.compressSquareImage(this, p, 512) ?: p
                }
            } ?: (outputUri.path ?: return)
            val finalFile = File(compressedPath)
            // The file is stored for the next save before the preview loads, and the 300 ms save
            // then uploads it.
            selectedAvatarFile = finalFile
            val imageLoader = Coil.imageLoader(ivAvatar.context)
            val request = ImageRequest.Builder(ivAvatar.context)
                .data(finalFile)
                .target(ivAvatar)
                .apply {
                    transformations(CircleCropTransformation())
                    placeholder(R.drawable.bg_avatar_placeholder)
                    error(R.drawable.bg_avatar_placeholder)
                }
                .build()
            imageLoader.enqueue(request)
            triggerAutoSave(300)
        } catch (e: Exception) {
            ToastUtils.showToast(this, "处理图片失败: ${e.message}")
        }
    }

    private fun handleSelectedImage(media: LocalMedia) {
        try {
            val pathOrUri = media.path ?: media.realPath ?: media.availablePath
            if (pathOrUri.isNullOrEmpty()) {
                ToastUtils.showToast(this, "未获取到图片路径")
                return
            }
            val isGif = if (pathOrUri.startsWith("content://")) {
                try {
                    val mt = contentResolver.getType(Uri.parse(pathOrUri))
                    mt?.lowercase(Locale.getDefault())?.contains("gif") == true
                } catch (_: Exception) { false }
            } else {
                pathOrUri.lowercase(Locale.getDefault()).endsWith(".gif")
            }
            if (isGif) {
                ToastUtils.showToast(this, "不支持GIF头像")
                return
            }
            val compressedPath = if (pathOrUri.startsWith("content://")) {
                val uri = Uri.parse(pathOrUri)
                CameraUtils.compressSquareImageFromUri(this, uri, 512)
            } else {
                CameraUtils.compressSquareImage(this, pathOrUri, 512)
            } ?: pathOrUri
            val finalFile = File(compressedPath)
            selectedAvatarFile = finalFile
            val imageLoader = Coil.imageLoader(ivAvatar.context)
            val request = ImageRequest.Builder(ivAvatar.context)
                .data(finalFile)
                .target(ivAvatar)
                .apply {
                    transformations(CircleCropTransformation())
                    placeholder(R.drawable.bg_avatar_placeholder)
                    error(R.drawable.bg_avatar_placeholder)
                }
                .build()
            imageLoader.enqueue(request)
            triggerAutoSave(300)
        } catch (e: Exception) {
            ToastUtils.showToast(this, "处理图片失败: ${e.message}")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_GALLERY_PERMISSION -> {
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openSystemGalleryInternal()
                } else {
                    ToastUtils.showToast(this, "没有相册读取权限，无法选择头像")
                }
            }
        }
    }

    /**
     * Only the last call within the delay reaches saveProfile, because cancelling during delay
     * ends the job. For example, typing two letters 200 ms apart leaves one save, 600 ms after the
     * second letter. saveProfile launches its own coroutine, so a later cancel here does not stop
     * an upload already started.
     */
    private fun triggerAutoSave(delayMs: Long = 500) {
        saveDebounceJob?.cancel()
        saveDebounceJob = lifecycleScope.launch {
            delay(delayMs)
            saveProfile()
        }
    }

    fun saveProfile() {
        // A save requested while another is in flight is queued and runs once that one ends. The
        // finally block clears isSaving, so a failed or throwing save does not block later ones.
        if (isSaving) { savePending = true; return }
        // The queued-save check runs before validation, and failed validation returns before
        // isSaving is set, so no upload starts and no flag is left set.
        val username = etUsername.text?.toString()?.trim() ?: ""
        if (username.isEmpty()) {
            ToastUtils.showToast(this, "请输入账户")
            return
        }
        // The limit counts UTF-16 chars, so a 12-char name passes and a 13-char name shows a
        // toast.
        if (username.length > 12) {
            ToastUtils.showToast(this, "昵称不能超过12个字")
            return
        }
        // The switch values are read on the main thread now, so the upload uses the state at this
        // moment, even if the user toggles during the request.
        val enablePhone = switchPhoneSearch.isChecked
        val enableAccount = switchAccountSearch.isChecked

        isSaving = true
        lifecycleScope.launch {
            try {
                // The request runs on the IO dispatcher. Text fields go as text/plain, switches as
                // "1" or "0", and the avatar part only when selectedAvatarFile is non-null.
                val response = withContext(Dispatchers.IO) {
                    RetrofitClient.api.updateUser(
                        username.toRequestBody("text/plain".toMediaTypeOrNull()),
                        (if (enablePhone) "1" else "0").toRequestBody("text/plain".toMediaTypeOrNull()),
                        (if (enableAccount) "1" else "0").toRequestBody("text/plain".toMediaTypeOrNull()),
                        selectedAvatarFile?.let { file ->
                            val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                            MultipartBody.Part.createFormData("faceFile", file.name, requestFile)
                        }
                    )
                }
                // A missing body counts as code -1, so it is treated as a failure. Returning here
                // skips the gender update, but finally still clears isSaving.
                if (!response.isSuccessful || (response.body()?.code ?: -1) != 10000) {
                    val msg = response.body()?.msg ?: "更新失败，请稍后重试"
                    ToastUtils.showToast(this@EditProfileActivity, msg)
                    return@launch
                }

                var msg = "更新成功!"
                // 仅当性别发生有效变化时才提交性别
                if (selectedGender in 1..2 && selectedGender != originalGender) {
                    val genderResp = withContext(Dispatchers.IO) {
                        RetrofitClient.api.updateGenderForNearby(mapOf("gender" to selectedGender))
                    }
                    if (genderResp.isSuccessful && (genderResp.body()?.code ?: -1) == 10000) {
                        originalGender = selectedGender
                    } else {
                        msg = genderResp.body()?.msg ?: "基础信息已更新，但性别更新失败"
                    }
                }

                ToastUtils.showToast(this@EditProfileActivity, msg)
                // The callback is empty; only the call itself is needed after a successful save.
                UserManager.verifyUserToken(this@EditProfileActivity) { /* no-op */ }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(this@EditProfileActivity, "更新失败: ${e.message}")
            } finally {
                isSaving = false
                // The queued save calls saveProfile again, which rereads the current field values
                // rather than those of the request that was queued.
                if (savePending) { savePending = false; saveProfile() }
            }
        }
    }

    /**
     * 检查当前头像大小，如果超过20KB则自动压缩
     */
    private fun checkAndCompressAvatar(avatarUrl: String) {
        // The download runs on the IO dispatcher with 10-second connect and read timeouts. Any
        // response other than 200 gives null and skips the rest.
        lifecycleScope.launch {
            try {
                // 下载当前头像文件进行大小检查
                val tempFile = withContext(Dispatchers.IO) {
                    val url = URL(avatarUrl)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    connection.requestMethod = "GET"
                    
                    try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val tempDir = File(cacheDir, "avatar_check")
                        if (!tempDir.exists()) {
                            tempDir.mkdirs()
                        }
                        // A timestamped name keeps checks from separate screen openings in
                        // different files under cacheDir/avatar_check.
                        val tempFile = File(tempDir, "current_avatar_${System.currentTimeMillis()}.jpg")
                        
                        connection.inputStream.use { inputStream ->
                            FileOutputStream(tempFile).use { outputStream ->
                                val buffer = ByteArray(4096)
                                var bytesRead: Int
                                
                                // Copies in 4096-byte chunks until read returns -1 at end of
                                // stream.
                                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                    outputStream.write(buffer, 0, bytesRead)
                                }
                                
                                outputStream.flush()
                            }
                        }
                        
                        tempFile
                    } else {
                        null
                    }
                    } finally {
                        connection.disconnect()
                    }
                }
                
                if (tempFile != null && tempFile.exists()) {
                    // Integer division truncates, so 21503 bytes gives 20 and is left alone, while
                    // 21504 bytes gives 21 and is recompressed.
                    val fileSizeKB = tempFile.length() / 1024
                    
                    // 如果头像大小超过20KB，自动压缩并上传
                    if (fileSizeKB > 20) {
                        ToastUtils.showToast(this@EditProfileActivity, "检测到头像过大，正在自动压缩...")
                        
                        // The downloaded copy is compressed to 512 pixels. A null result, or a
                        // path with no file, skips the save.
                        val compressedPath = CameraUtils.compressSquareImage(this@EditProfileActivity, tempFile.absolutePath, 512)
                        if (compressedPath != null) {
                            val compressedFile = File(compressedPath)
                            if (compressedFile.exists()) {
                                // 自动保存压缩后的头像
                                selectedAvatarFile = compressedFile
                                // This calls saveProfile directly, without the debounce. If a save
                                // is already running, this one runs after it ends.
                                saveProfile()
                            }
                        }
                    }
                    
                    // 清理临时文件
                    tempFile.delete()
                }
            } catch (e: Exception) {
                // Any failure, network or compression, is only logged; the screen shows nothing to
                // the user.
                Log.e("EditProfileActivity", "检查头像大小失败: ${e.message}")
            }
        }
    }
}
