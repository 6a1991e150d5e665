/*
 * Runs a screen where the user writes a complaint or suggestion, attaches up to three evidence
 * images, and submits it as a report. Each picked image is compressed and added at once to
 * evidenceImages with uploading set to true, and a coroutine then uploads it and stores the
 * returned URL. That list is the one shared state: refreshEvidenceUI rebuilds the thumbnails from
 * it, and submitComplaint reads it to block submission while uploads run and to collect the URLs.
 * Gallery access goes through a purpose dialog, then on older Android a storage permission request
 * whose result reopens the flow.
 */
package com.example.dkchat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.example.dkchat.api.ReportApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.ReportSubmitReq
import com.example.dkchat.utils.CameraUtils
import com.example.dkchat.utils.PermissionPurposeDialog
import com.example.dkchat.utils.ToastUtils
import com.google.android.material.button.MaterialButton
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener

import java.io.File

import kotlin.math.roundToInt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComplaintsActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that ties the storage permission request in checkAndOpenSystemGallery to
         * the check in onRequestPermissionsResult.
         */
        private const val REQUEST_GALLERY_PERMISSION = 2010
    }

    /**
     * Fields are mutable because the upload coroutine updates this same object in place. url stays
     * null until an upload succeeds, and uploading is true from creation until that upload ends in
     * success, failure or an exception.
     */
    private data class EvidenceImage(
        var localPath: String,
        var url: String? = null,
        var uploading: Boolean = true
    )

    private lateinit var btnBack: ImageButton
    private lateinit var etDescription: EditText
    private lateinit var btnSubmit: MaterialButton
    private lateinit var progressBar: ProgressBar
    private lateinit var btnAddImage: MaterialButton
    private lateinit var tvImageCount: TextView
    private lateinit var evidenceContainer: LinearLayout
    private lateinit var tvMyReports: TextView

    /**
     * Checks in checkAndOpenSystemGallery, the picker result and addEvidenceImage keep this list
     * at three entries or fewer; list order is the thumbnail order and the order of the submitted
     * URLs.
     */
    private val evidenceImages = mutableListOf<EvidenceImage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaints)

        // 状态栏/导航栏浅灰色 + 深色状态栏图标
        window.statusBarColor = ContextCompat.getColor(this, R.color.pinned_status_bar_gray)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.pinned_status_bar_gray)
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 初始化视图
        btnBack = findViewById(R.id.btnBack)
        etDescription = findViewById(R.id.etDescription)
        btnSubmit = findViewById(R.id.btnSubmit)
        progressBar = findViewById(R.id.progressBar)
        btnAddImage = findViewById(R.id.btnAddImage)
        tvImageCount = findViewById(R.id.tvImageCount)
        evidenceContainer = findViewById(R.id.evidenceContainer)
        tvMyReports = findViewById(R.id.tvMyReports)

        btnBack.setOnClickListener { finish() }
        btnSubmit.setOnClickListener { submitComplaint() }
        btnAddImage.setOnClickListener { checkAndOpenSystemGallery() }
        tvMyReports.setOnClickListener {
            try {
                startActivity(Intent(this, MyReportsActivity::class.java))
            } catch (_: Exception) {
                ToastUtils.showToast(this, "无法打开我的举报记录")
            }
        }

        // Shows the count line before any image exists, so the screen starts with 0/3.
        updateImageCount()
    }

    private fun submitComplaint() {
        // A null or blank field becomes an empty string, so whitespace-only input is rejected
        // below.
        val desc = etDescription.text?.toString()?.trim().orEmpty()
        if (desc.isEmpty()) {
            ToastUtils.showToast(this, "请输入投诉或建议内容")
            return
        }

        // 检查是否还有图片在上传中
        if (evidenceImages.any { it.uploading }) {
            ToastUtils.showToast(this, "图片正在上传，请稍后再提交")
            return
        }

        // 获取证据图片URL列表
        val evidenceUrls = evidenceImages.mapNotNull { it.url }.take(3).takeIf { it.isNotEmpty() }

        // The button stays disabled until one of the two callbacks runs, which stops a second tap
        // from sending a duplicate report.
        btnSubmit.isEnabled = false
        progressBar.visibility = android.view.View.VISIBLE

        val api = RetrofitClient.createService(ReportApi::class.java)
        // reportType: 4表示投诉/建议类型
        val req = ReportSubmitReq(reportType = 4, description = desc, imageUrls = evidenceUrls)
        api.submitReport(req).enqueue(object : Callback<BaseResponse<Map<String, Any>>> {
            override fun onResponse(call: Call<BaseResponse<Map<String, Any>>>, response: Response<BaseResponse<Map<String, Any>>>) {
                progressBar.visibility = android.view.View.GONE
                btnSubmit.isEnabled = true

                // A missing body yields -1, so it can never match the success code 10000.
                val code = response.body()?.code ?: -1
                val msg = response.body()?.msg ?: ""

                // Success needs both an HTTP 2xx status and code 10000 in the body; anything else
                // shows the server message if it has one, otherwise a generic message.
                if (response.isSuccessful && code == 10000) {
                    ToastUtils.showToast(this@ComplaintsActivity, "提交成功，感谢您的反馈")
                    finish()
                } else {
                    val finalMsg = if (msg.isNotEmpty()) msg else "提交失败，请稍后重试"
                    ToastUtils.showToast(this@ComplaintsActivity, finalMsg)
                }
            }

            override fun onFailure(call: Call<BaseResponse<Map<String, Any>>>, t: Throwable) {
                progressBar.visibility = android.view.View.GONE
                btnSubmit.isEnabled = true
                ToastUtils.showToast(this@ComplaintsActivity, "网络异常：${t.message}")
            }
        })
    }

    // ==================== 图片选择 ====================

    private fun checkAndOpenSystemGallery() {
        // This early check skips the dialog and picker when three images are already attached.
        if (evidenceImages.size >= 3) {
            ToastUtils.showToast(this, "最多选择3张图片")
            return
        }

        PermissionPurposeDialog.showIfNeeded(
            this,
            PermissionPurposeDialog.PermissionType.MEDIA,
            "report"
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 使用系统相册，无需额外权限
                openSystemGalleryInternal()
            } else {
                // Android 13以下需要READ_EXTERNAL_STORAGE权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    openSystemGalleryInternal()
                } else {
                    // The gallery opens from the permission result under
                    // REQUEST_GALLERY_PERMISSION once granted.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_GALLERY_PERMISSION
                    )
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial or an empty result array does nothing, so the user has to tap the add button
        // again.
        if (requestCode == REQUEST_GALLERY_PERMISSION &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            openSystemGalleryInternal()
        }
    }

    private fun openSystemGalleryInternal() {
        PictureSelector.create(this)
            .openSystemGallery(SelectMimeType.ofImage())
            .forSystemResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    if (result.isNotEmpty()) {
                        // 限制最多选择3张
                        val remainingCount = 3 - evidenceImages.size
                        if (remainingCount > 0) {
                            for (i in 0 until minOf(remainingCount, result.size)) {
                                handleSelectedImage(result[i])
                            }
                        }
                    }
                }

                override fun onCancel() {
                    // 用户取消选择
                }
            })
    }

    private fun handleSelectedImage(media: LocalMedia) {
        try {
            // Takes the first non-null of path, realPath and availablePath; a null or empty result
            // ends with a toast.
            val path = media.path ?: media.realPath ?: media.availablePath
            if (path.isNullOrEmpty()) {
                ToastUtils.showToast(this, "未获取到图片路径")
                return
            }

            // 压缩图片
            val compressedPath = if (path.startsWith("content://")) {
                CameraUtils.compressImageFromUri(this, Uri.parse(path), 1080)
            } else {
                CameraUtils.compressImage(this, path, 1080)
            }

            addEvidenceImage(compressedPath ?: path)
        } catch (e: Exception) {
            ToastUtils.showToast(this, "处理图片失败: ${e.message}")
        }
    }

    private fun addEvidenceImage(filePath: String) {
        if (evidenceImages.size >= 3) {
            ToastUtils.showToast(this, "最多选择3张图片")
            return
        }

        // 立即在本地列表与界面添加，随后异步上传
        val index = evidenceImages.size
        evidenceImages.add(EvidenceImage(localPath = filePath, url = null, uploading = true))
        refreshEvidenceUI()

        // 异步上传
        uploadEvidenceImage(index)
    }

    private fun refreshEvidenceUI() {
        // Every call discards all thumbnails and rebuilds them from evidenceImages, so each change
        // to the list or to an item's state must be followed by a call here.
        evidenceContainer.removeAllViews()

        // 内容区80dp，左右各8dp，item总宽=96dp
        val imageSizePx = dpToPx(80)
        // With a density of 2.0 the image is 160px with 16px margins on each side, for a 192px
        // item.
        val marginPx = dpToPx(8)

        evidenceImages.forEachIndexed { index, img ->
            val frame = FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(imageSizePx, imageSizePx).apply {
                    setMargins(marginPx, 0, marginPx, 0)
                }
            }

            // 图像本体
            val iv = ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            // 加载本地图片
            Coil.imageLoader(iv.context).enqueue(
                ImageRequest.Builder(iv.context).data(File(img.localPath)).target(iv).build()
            )
            frame.addView(iv)

            // 上传中提示：居中显示
            if (img.uploading) {
                val spinner = ProgressBar(this).apply {
                    layoutParams = FrameLayout.LayoutParams(dpToPx(32), dpToPx(32)).apply {
                        gravity = Gravity.CENTER
                    }
                }
                frame.addView(spinner)
            }

            // 删除按钮
            val btnDelete = ImageButton(this).apply {
                layoutParams = FrameLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                    gravity = Gravity.END or Gravity.TOP
                }
            }
            btnDelete.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            btnDelete.background = null
            btnDelete.setOnClickListener {
                // The index was captured when this view was built. Every removal rebuilds all
                // views, so each remaining delete button receives its new index.
                evidenceImages.removeAt(index)
                refreshEvidenceUI()
            }
            frame.addView(btnDelete)

            evidenceContainer.addView(frame)
        }

        updateImageCount()
    }

    private fun updateImageCount() {
        // Counts every entry, including images still uploading and images whose upload failed.
        tvImageCount.text = "已选择 ${evidenceImages.size}/3"
    }

    private fun uploadEvidenceImage(index: Int) {
        // The item is read once here, and the coroutine below updates this object rather than
        // looking it up by index again.
        val image = evidenceImages.getOrNull(index) ?: return
        val file = File(image.localPath)
        if (!file.exists()) {
            ToastUtils.showToast(this, "文件不存在")
            // A missing file is removed at once, and this call runs right after addEvidenceImage
            // added the entry, so the index still points at it.
            evidenceImages.removeAt(index)
            refreshEvidenceUI()
            return
        }

        // 判断MIME类型
        val mime = when {
            file.name.lowercase().endsWith(".png") -> "image/png"
            file.name.lowercase().endsWith(".gif") -> "image/gif"
            file.name.lowercase().endsWith(".webp") -> "image/webp"
            else -> "image/jpeg"
        }

        // 构造multipart
        val body = file.asRequestBody(mime.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("image", file.name, body)

        // 协程上传
        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    RetrofitClient.api.uploadImage(part)
                }
                val code = resp.body()?.code ?: -1
                val url = resp.body()?.data?.url

                // A failed upload keeps the thumbnail but leaves url null, so submission is
                // unblocked and the image is left out of the report.
                if (!resp.isSuccessful || code != 10000 || url.isNullOrEmpty()) {
                    // 上传失败则结束上传状态
                    image.uploading = false
                    refreshEvidenceUI()
                    ToastUtils.showToast(this@ComplaintsActivity, "图片上传失败")
                    return@launch
                }

                // 替换为服务端URL，并展示
                image.url = url
                image.uploading = false
                refreshEvidenceUI()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a destroyed screen does not reach the generic
                // handler, which would show an error toast and refresh views.
                throw e
            } catch (e: Exception) {
                image.uploading = false
                refreshEvidenceUI()
                ToastUtils.showToast(this@ComplaintsActivity, "上传异常: ${e.message}")
            }
        }
    }

    private fun dpToPx(dp: Int): Int {
        val scale = resources.displayMetrics.density
        // Rounds to the nearest pixel: 8dp at a density of 2.625 gives 21.0, which becomes 21px.
        return (dp * scale).roundToInt()
    }
}
