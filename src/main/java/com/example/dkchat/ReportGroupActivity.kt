/*
 * Lets the user report a group with a text description and up to three evidence images, sent
 * through ReportApi. The group id and name come from the launching intent. Each picked image goes
 * through a permission check, the system gallery and compression, then uploads right away. The
 * returned URL is stored in the shared evidenceImages list. refreshEvidenceUI rebuilds the
 * thumbnail row from that list after every change, and submitReport refuses to send while any
 * entry is still uploading, so the working order is pick, upload, then submit.
 */
package com.example.dkchat

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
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

/**
 * All mutable state lives in evidenceImages and the two target fields. The views are bound once in
 * onCreate, and every later method assumes they are initialised.
 */
class ReportGroupActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent keys read in onCreate; callers must put the group id under the first one or
         * submission is blocked.
         */
        const val EXTRA_TARGET_GROUP_ID = "extra_target_group_id"
        const val EXTRA_TARGET_GROUP_NAME = "extra_target_group_name"
        /**
         * Request code that onRequestPermissionsResult matches to resume opening the gallery.
         */
        private const val REQUEST_GALLERY_PERMISSION = 2006
    }

    private lateinit var btnBack: ImageButton
    private lateinit var tvTargetInfo: TextView
    private lateinit var etDescription: EditText
    private lateinit var btnSubmit: MaterialButton
    private lateinit var progressBar: ProgressBar
    private lateinit var btnAddImage: MaterialButton
    private lateinit var tvImageCount: TextView
    private lateinit var evidenceContainer: LinearLayout

    /**
     * Stays empty when the extra is missing, which submitReport checks before sending.
     */
    private var targetGroupId: String = ""
    private var targetGroupName: String = ""
    /**
     * List order is the thumbnail order, and positions in it are used as indexes by the remove
     * buttons and uploadEvidenceImage.
     */
    private val evidenceImages = mutableListOf<EvidenceImage>()

    /**
     * Fields are mutable so the upload coroutine can update an entry in place. uploading starts
     * true and becomes false on success or failure, while url stays null after a failed upload.
     */
    data class EvidenceImage(
        var localPath: String,
        var url: String? = null,
        var uploading: Boolean = true
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_user)

        btnBack = findViewById(R.id.btnBack)
        tvTargetInfo = findViewById(R.id.tvTargetInfo)
        etDescription = findViewById(R.id.etDescription)
        btnSubmit = findViewById(R.id.btnSubmit)
        progressBar = findViewById(R.id.progressBar)
        btnAddImage = findViewById(R.id.btnAddImage)
        tvImageCount = findViewById(R.id.tvImageCount)
        evidenceContainer = findViewById(R.id.evidenceContainer)

        btnBack.setOnClickListener { finish() }

        // orEmpty turns a missing extra into an empty string rather than null.
        targetGroupId = intent.getStringExtra(EXTRA_TARGET_GROUP_ID).orEmpty()
        targetGroupName = intent.getStringExtra(EXTRA_TARGET_GROUP_NAME).orEmpty()
        // The name is preferred over the id; for example an empty name with id "g1" displays "g1",
        // and both empty display "-".
        val display = if (targetGroupName.isNotBlank()) targetGroupName else targetGroupId
        tvTargetInfo.text = "举报对象：${display.ifBlank { "-" }}"

        btnSubmit.setOnClickListener { submitReport() }
        btnAddImage.setOnClickListener {
            checkAndOpenSystemGallery()
        }

        // Shows the zero count before any image is picked.
        updateImageCount()
    }

    /**
     * Validation runs in order: description, then group id, then pending uploads, and each failure
     * stops with a toast.
     */
    private fun submitReport() {
        val description = etDescription.text?.toString()?.trim().orEmpty()
        if (description.isEmpty()) {
            ToastUtils.showToast(this, "请输入举报或建议")
            return
        }
        if (targetGroupId.isEmpty()) {
            ToastUtils.showToast(this, "群ID缺失，无法提交举报")
            return
        }
        // Blocks submission until every upload has finished, so URLs are not missed.
        if (evidenceImages.any { it.uploading }) {
            ToastUtils.showToast(this, "图片正在上传，请稍后再提交")
            return
        }

        // mapNotNull drops images whose upload failed, and ifEmpty sends null instead of an empty
        // list; two images with one failed upload give a one-element list.
        val urls = evidenceImages.mapNotNull { it.url }.take(3).ifEmpty { null }

        // Disabling the button prevents duplicate submissions; both callbacks below re-enable it.
        btnSubmit.isEnabled = false
        progressBar.visibility = View.VISIBLE

        val api = RetrofitClient.getInstance().create(ReportApi::class.java)
        val request = ReportSubmitReq(
            reportType = 3,
            description = description,
            imageUrls = urls,
            targetGroupId = targetGroupId
        )

        // Retrofit on Android delivers these callbacks on the main thread, so views can be touched
        // directly.
        api.submitReport(request).enqueue(object : Callback<BaseResponse<Map<String, Any>>> {
            override fun onResponse(call: Call<BaseResponse<Map<String, Any>>>, response: Response<BaseResponse<Map<String, Any>>>) {
                progressBar.visibility = View.GONE
                btnSubmit.isEnabled = true

                val body = response.body()
                // A missing body yields -1, which can never pass the success check.
                val code = body?.code ?: -1
                val msg = body?.msg.orEmpty()

                // Both an HTTP success status and a body code of 10000 are needed before the
                // screen closes.
                if (response.isSuccessful && code == 10000) {
                    ToastUtils.showToast(this@ReportGroupActivity, "举报提交成功，我们会尽快处理")
                    finish()
                } else {
                    val message = if (msg.isNotEmpty()) msg else "提交举报失败"
                    ToastUtils.showToast(this@ReportGroupActivity, message)
                }
            }

            override fun onFailure(call: Call<BaseResponse<Map<String, Any>>>, t: Throwable) {
                progressBar.visibility = View.GONE
                btnSubmit.isEnabled = true
                ToastUtils.showToast(this@ReportGroupActivity, "网络异常：${t.message}")
            }
        })
    }

    private fun checkAndOpenSystemGallery() {
        // Checked before the dialog so a full list never prompts; addEvidenceImage checks the
        // limit again.
        if (evidenceImages.size >= 3) {
            ToastUtils.showToast(this, "最多选择3张图片")
            return
        }
        PermissionPurposeDialog.showIfNeeded(
            context = this,
            type = PermissionPurposeDialog.PermissionType.MEDIA,
            feature = "report"
        ) {
            // From API 33 no READ_EXTERNAL_STORAGE check is made and the gallery opens directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                openSystemGalleryInternal()
            } else {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openSystemGalleryInternal()
                } else {
                    // The answer arrives in onRequestPermissionsResult under
                    // REQUEST_GALLERY_PERMISSION.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_GALLERY_PERMISSION
                    )
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked; a denial does nothing and shows no message.
        if (requestCode == REQUEST_GALLERY_PERMISSION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            openSystemGalleryInternal()
        }
    }

    private fun openSystemGalleryInternal() {
        PictureSelector.create(this)
            .openSystemGallery(SelectMimeType.ofImage())
            .forSystemResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    if (result.isNotEmpty()) {
                        // Room is computed when the result arrives; with two images already added
                        // and three picked, only the first pick is used.
                        val remaining = 3 - evidenceImages.size
                        if (remaining > 0) {
                            val count = minOf(remaining, result.size)
                            for (i in 0 until count) {
                                val media = result[i]
                                handleSelectedImage(media)
                            }
                        }
                    }
                }
                override fun onCancel() {}
            })
    }

    private fun handleSelectedImage(media: LocalMedia) {
        try {
            // Tries path, then realPath, then availablePath, taking the first that is non-null.
            val imagePath = when {
                media.path != null -> media.path
                media.realPath != null -> media.realPath
                media.availablePath != null -> media.availablePath
                else -> null
            }
            if (imagePath.isNullOrEmpty()) {
                ToastUtils.showToast(this, "未获取到图片路径")
                return
            }
            val compressedPath = if (imagePath.startsWith("content://")) {
                val uri = Uri.parse(imagePath)
                CameraUtils.compressImageFromUri(this, uri, 1080)
            } else {
                CameraUtils.compressImage(this, imagePath, 1080)
            }
            // Falls back to the uncompressed path when compression returns null.
            addEvidenceImage(compressedPath ?: imagePath)
        } catch (e: Exception) {
            ToastUtils.showToast(this, "处理图片失败: ${e.message}")
        }
    }

    private fun addEvidenceImage(filePath: String) {
        if (evidenceImages.size >= 3) {
            ToastUtils.showToast(this, "最多选择3张图片")
            return
        }
        evidenceImages.add(EvidenceImage(localPath = filePath, uploading = true))
        refreshEvidenceUI()
        // lastIndex is the entry added just above, so its upload starts straight away.
        uploadEvidenceImage(evidenceImages.lastIndex)
    }

    private fun refreshEvidenceUI() {
        // The row is rebuilt from scratch, so views always match the list.
        evidenceContainer.removeAllViews()
        // At density 2.0 the tiles are 160 px square with 16 px side margins.
        val size = dpToPx(80)
        val margin = dpToPx(8)
        evidenceImages.forEachIndexed { index, image ->
            val container = FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    setMargins(margin, 0, margin, 0)
                }
            }
            val imageView = ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // Coil loads the local file asynchronously into the thumbnail.
            Coil.imageLoader(imageView.context).enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(File(image.localPath))
                    .target(imageView)
                    .build()
            )
            container.addView(imageView)

            // A centred spinner overlays the thumbnail while its upload is pending.
            if (image.uploading) {
                val progress = ProgressBar(this).apply {
                    layoutParams = FrameLayout.LayoutParams(dpToPx(32), dpToPx(32)).apply {
                        gravity = android.view.Gravity.CENTER
                    }
                }
                container.addView(progress)
            }

            val removeBtn = ImageButton(this).apply {
                layoutParams = FrameLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                    gravity = android.view.Gravity.TOP or android.view.Gravity.END
                }
                setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                background = null
                setOnClickListener {
                    // The index captured here stays valid because every list change is followed by
                    // a full rebuild.
                    evidenceImages.removeAt(index)
                    refreshEvidenceUI()
                }
            }
            container.addView(removeBtn)
            evidenceContainer.addView(container)
        }
        updateImageCount()
    }

    private fun updateImageCount() {
        tvImageCount.text = "已选择 ${evidenceImages.size}/3"
    }

    private fun uploadEvidenceImage(index: Int) {
        // Returns quietly if the index no longer exists in the list.
        val image = evidenceImages.getOrNull(index) ?: return
        val file = File(image.localPath)
        // A missing file is removed from the list and never uploaded.
        if (!file.exists()) {
            ToastUtils.showToast(this, "文件不存在")
            evidenceImages.removeAt(index)
            refreshEvidenceUI()
            return
        }
        // The type is chosen from the lowercased extension, so "IMG_1.PNG" gives image/png, and
        // unknown extensions default to image/jpeg.
        val mediaType = when {
            file.name.lowercase().endsWith(".png") -> "image/png"
            file.name.lowercase().endsWith(".gif") -> "image/gif"
            file.name.lowercase().endsWith(".webp") -> "image/webp"
            else -> "image/jpeg"
        }
        // Sent as form field "image" with the file's own name.
        val multipart = MultipartBody.Part.createFormData(
            "image",
            file.name,
            file.asRequestBody(mediaType.toMediaTypeOrNull())
        )
        // lifecycleScope cancels the upload when the activity is destroyed.
        lifecycleScope.launch {
            try {
                // The network call runs on the IO dispatcher; the code after it resumes on the
                // main thread to update views.
                val response = withContext(Dispatchers.IO) {
                    RetrofitClient.api.uploadImage(multipart)
                }
                val code = response.body()?.code ?: -1
                val url = response.body()?.data?.url
                // Success also needs a non-empty URL, otherwise the image is treated as failed.
                if (response.isSuccessful && code == 10000 && !url.isNullOrEmpty()) {
                    image.url = url
                    image.uploading = false
                    refreshEvidenceUI()
                } else {
                    // A failed image keeps its thumbnail but has no URL, so submitReport leaves it
                    // out.
                    image.uploading = false
                    refreshEvidenceUI()
                    ToastUtils.showToast(this@ReportGroupActivity, "图片上传失败")
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not reported to the user as an upload error.
                throw e
            } catch (e: Exception) {
                image.uploading = false
                refreshEvidenceUI()
                ToastUtils.showToast(this@ReportGroupActivity, "上传异常: ${e.message}")
            }
        }
    }

    /**
     * Converts dp to pixels with rounding; 24 dp at density 2.75 gives 66 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).roundToInt()
    }
}
