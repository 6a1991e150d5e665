/*
 * Lets the user report another user, named by intent extras, with a written description and up to
 * three evidence images. Each picked image is compressed, added to evidenceImages with uploading
 * set, shown as a thumbnail and uploaded at once. The upload coroutine then writes the returned
 * URL or clears the flag on that same list entry, and every change rebuilds the thumbnail strip
 * from the list. Submitting is refused while any entry is still uploading; otherwise the collected
 * URLs go out in one request, and the screen closes on success. Picking goes through a purpose
 * dialog and, below Android 13, a storage permission request whose result re-enters the gallery
 * flow.
 */
package com.example.dkchat

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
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
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportUserActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvTargetInfo: TextView
    private lateinit var etDescription: EditText
    private lateinit var btnSubmit: MaterialButton
    private lateinit var progressBar: ProgressBar

    // Evidence
    private lateinit var btnAddImage: MaterialButton
    private lateinit var tvImageCount: TextView
    private lateinit var evidenceContainer: LinearLayout

    /**
     * Both default to empty when the extra is absent; an empty targetUserId blocks submission,
     * while the name is only used for display.
     */
    private var targetUserId: String = ""
    private var targetUserName: String = ""

    // Evidence images with upload status
    private data class EvidenceImage(
        var localPath: String,
        var url: String? = null,
        var uploading: Boolean = true
    )

    /**
     * Ordered list of picked images, capped at three. The upload coroutine changes entries in
     * place through the object it captured, not through an index, so removing earlier entries does
     * not redirect a result. An entry whose upload failed stays in the list with uploading false
     * and url null.
     */
    private val evidenceImages = ArrayList<EvidenceImage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_user)

        // Init views
        btnBack = findViewById(R.id.btnBack)
        tvTargetInfo = findViewById(R.id.tvTargetInfo)
        etDescription = findViewById(R.id.etDescription)
        btnSubmit = findViewById(R.id.btnSubmit)
        progressBar = findViewById(R.id.progressBar)

        // Evidence views
        btnAddImage = findViewById(R.id.btnAddImage)
        tvImageCount = findViewById(R.id.tvImageCount)
        evidenceContainer = findViewById(R.id.evidenceContainer)

        btnBack.setOnClickListener { finish() }

        // Parse extras
        targetUserId = intent.getStringExtra(EXTRA_TARGET_USER_ID) ?: ""
        targetUserName = intent.getStringExtra(EXTRA_TARGET_USER_NAME) ?: ""
        /**
         * Falls back from name to id to a dash, e.g. a blank name with id "42" shows 42, and both
         * blank shows "-".
         */
        val displayName = if (targetUserName.isNotBlank()) targetUserName else targetUserId
        tvTargetInfo.text = "举报对象：${if (displayName.isBlank()) "-" else displayName}"

        btnSubmit.setOnClickListener { submitReport() }

        // Evidence interactions
        btnAddImage.setOnClickListener { checkAndOpenSystemGallery() }
        /**
         * Shows 0/3 before any image exists; afterwards only refreshEvidenceUI keeps the count
         * current.
         */
        updateImageCount()
    }

    private fun submitReport() {
        // Trimmed, so input made only of whitespace counts as empty.
        val description = etDescription.text?.toString()?.trim().orEmpty()
        if (description.isEmpty()) {
            ToastUtils.showToast(this, "请输入举报或建议")
            return
        }
        if (targetUserId.isEmpty()) {
            ToastUtils.showToast(this, "用户ID缺失，无法提交举报")
            return
        }

        // Block if any image is still uploading
        if (evidenceImages.any { it.uploading }) {
            ToastUtils.showToast(this, "图片正在上传，请稍后再提交")
            return
        }

        // Evidence URLs (max 3)
        val fileUrls = evidenceImages.mapNotNull { it.url }.take(3).let { if (it.isEmpty()) null else it }

        // Failed uploads have a null url and are dropped by mapNotNull, so the request may carry
        // fewer URLs than there are thumbnails; with none left, imageUrls is sent as null rather
        // than as an empty list. The button stays disabled until a callback runs, which stops a
        // second enqueue.
        btnSubmit.isEnabled = false
        progressBar.visibility = View.VISIBLE

        // A new ReportApi proxy is created on each submit from the instance RetrofitClient
        // returns.
        val api = RetrofitClient.getInstance().create(ReportApi::class.java)
        val req = ReportSubmitReq(
            reportType = 1,
            description = description,
            imageUrls = fileUrls,
            targetUserId = targetUserId
        )

        // Both callbacks restore the button and spinner before anything else, so the user can
        // retry after any outcome.
        api.submitReport(req).enqueue(object : Callback<BaseResponse<Map<String, Any>>> {
            override fun onResponse(call: Call<BaseResponse<Map<String, Any>>>, response: Response<BaseResponse<Map<String, Any>>>) {
                progressBar.visibility = View.GONE
                btnSubmit.isEnabled = true
                // A missing body gives code -1, which never passes the 10000 check; the server
                // msg, if present, is shown instead of the generic failure text.
                val code = response.body()?.code ?: -1
                val msg = response.body()?.msg ?: ""
                if (response.isSuccessful && code == 10000) {
                    ToastUtils.showToast(this@ReportUserActivity, "举报提交成功，我们会尽快处理")
                    finish()
                } else {
                    ToastUtils.showToast(this@ReportUserActivity, msg.ifEmpty { "提交举报失败" })
                }
            }

            override fun onFailure(call: Call<BaseResponse<Map<String, Any>>>, t: Throwable) {
                progressBar.visibility = View.GONE
                btnSubmit.isEnabled = true
                ToastUtils.showToast(this@ReportUserActivity, "网络异常：${t.message}")
            }
        })
    }

    // Evidence picking
    private fun checkAndOpenSystemGallery() {
        // Checked before the dialog, so no permission prompt appears when the list is already
        // full.
        if (evidenceImages.size >= 3) {
            ToastUtils.showToast(this, "最多选择3张图片")
            return
        }
        // 先显示权限用途说明，然后请求权限
        PermissionPurposeDialog.showIfNeeded(this, PermissionPurposeDialog.PermissionType.MEDIA, "report") {
            // From Android 13 (TIRAMISU), READ_EXTERNAL_STORAGE no longer governs image access, so
            // this branch requests no runtime permission.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                openSystemGalleryInternal()
            } else {
                if (ContextCompat.checkSelfPermission(this@ReportUserActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openSystemGalleryInternal()
                } else {
                    // The result comes back through the permission callback with request code
                    // REQUEST_GALLERY_PERMISSION, which opens the gallery once granted.
                    ActivityCompat.requestPermissions(this@ReportUserActivity,
                        arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_GALLERY_PERMISSION)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is read because the request asked for a single permission;
        // on denial nothing happens and the user must tap add again.
        if (requestCode == REQUEST_GALLERY_PERMISSION &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openSystemGalleryInternal()
        }
    }

    private fun openSystemGalleryInternal() {
        PictureSelector.create(this)
            .openSystemGallery(SelectMimeType.ofImage())
            .forSystemResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    if (result.isNotEmpty()) {
                        // The gallery may return more items than fit, e.g. with two images already
                        // held remain is 1, so only result[0] is handled and the rest are ignored.
                        val remain = 3 - evidenceImages.size
                        if (remain > 0) {
                            val take = minOf(remain, result.size)
                            for (i in 0 until take) {
                                handleSelectedImage(result[i])
                            }
                        }
                    }
                }
                override fun onCancel() {}
            })
    }

    private fun handleSelectedImage(media: LocalMedia) {
        try {
            val raw = media.path ?: media.realPath ?: media.availablePath
            if (raw.isNullOrEmpty()) {
                ToastUtils.showToast(this, "未获取到图片路径")
                return
            }
            val compressed = if (raw.startsWith("content://")) {
                CameraUtils.compressImageFromUri(this, Uri.parse(raw), 1080)
            } else {
                CameraUtils.compressImage(this, raw, 1080)
            }
            // If compression returns null, the raw string is kept and later read as a plain file
            // path by uploadEvidenceImage.
            val finalPath = compressed ?: raw
            addEvidenceImage(finalPath)
        } catch (e: Exception) {
            ToastUtils.showToast(this, "处理图片失败: ${e.message}")
        }
    }

    private fun addEvidenceImage(filePath: String) {
        // Repeats the limit because handleSelectedImage can run several times for one picker
        // result.
        if (evidenceImages.size >= 3) {
            ToastUtils.showToast(this, "最多选择3张图片")
            return
        }
        evidenceImages.add(EvidenceImage(localPath = filePath, url = null, uploading = true))
        refreshEvidenceUI()
        // The new entry is last, so lastIndex is its index at this moment; the upload starts right
        // after its thumbnail and spinner are drawn.
        uploadEvidenceImage(evidenceImages.lastIndex)
    }

    private fun refreshEvidenceUI() {
        // Every thumbnail is rebuilt from scratch on each change, so the strip always mirrors the
        // order and state of evidenceImages.
        evidenceContainer.removeAllViews()
        val thumbSize = dpToPx(80)
        val margin = dpToPx(8)

        evidenceImages.forEachIndexed { index, img ->
            val frame = FrameLayout(this)
            val lp = LinearLayout.LayoutParams(thumbSize, thumbSize)
            lp.setMargins(margin, 0, margin, 0)
            frame.layoutParams = lp

            val iv = ImageView(this)
            iv.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            // Loads the compressed local file, not the uploaded URL, so a thumbnail shows even
            // when its upload failed.
            Coil.imageLoader(iv.context).enqueue(
                ImageRequest.Builder(iv.context).data(File(img.localPath)).target(iv).build()
            )
            frame.addView(iv)

            if (img.uploading) {
                val pb = ProgressBar(this)
                val pblp = FrameLayout.LayoutParams(dpToPx(32), dpToPx(32))
                pblp.gravity = android.view.Gravity.CENTER
                pb.layoutParams = pblp
                frame.addView(pb)
            }

            val deleteBtn = ImageButton(this)
            val btnSize = dpToPx(24)
            val btnLp = FrameLayout.LayoutParams(btnSize, btnSize)
            btnLp.gravity = android.view.Gravity.END or android.view.Gravity.TOP
            deleteBtn.layoutParams = btnLp
            deleteBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            deleteBtn.background = null
            // index is the position at build time; it stays valid because every removal is
            // followed by a full rebuild that binds fresh listeners. Removing an entry during its
            // upload does not cancel the request, and the result is written to the removed object.
            deleteBtn.setOnClickListener {
                evidenceImages.removeAt(index)
                refreshEvidenceUI()
            }
            frame.addView(deleteBtn)

            evidenceContainer.addView(frame)
        }
        updateImageCount()
    }

    private fun updateImageCount() {
        tvImageCount.text = "已选择 ${evidenceImages.size}/3"
    }

    /**
     * Reads the entry once and keeps the object; an index out of range returns silently.
     */
    private fun uploadEvidenceImage(index: Int) {
        val img = evidenceImages.getOrNull(index) ?: return
        val file = File(img.localPath)
        // A missing file removes the entry at once, before any request is built.
        if (!file.exists()) {
            ToastUtils.showToast(this, "文件不存在")
            evidenceImages.removeAt(index)
            refreshEvidenceUI()
            return
        }

        // The MIME type is guessed from the extension alone, e.g. photo.PNG becomes image/png, and
        // an unknown or missing extension falls back to image/jpeg.
        val name = file.name.lowercase()
        val mediaType = when {
            name.endsWith(".png") -> "image/png"
            name.endsWith(".gif") -> "image/gif"
            name.endsWith(".webp") -> "image/webp"
            else -> "image/jpeg"
        }.toMediaTypeOrNull()

        val reqBody = file.asRequestBody(mediaType)
        // Sent as the multipart field named image, with the file's own name.
        val part = MultipartBody.Part.createFormData("image", file.name, reqBody)

        // Bound to lifecycleScope, so the upload is cancelled when the activity is destroyed; the
        // call runs on Dispatchers.IO, and the result is applied back on the main dispatcher the
        // scope launched on.
        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) { RetrofitClient.api.uploadImage(part) }
                val respCode = resp.body()?.code ?: -1
                val fileUrl = resp.body()?.data?.url
                // Success needs an HTTP success, code 10000 and a non-empty url; every other
                // outcome still clears uploading, so submission is no longer blocked, and url
                // stays null.
                if (resp.isSuccessful && respCode == 10000 && !fileUrl.isNullOrEmpty()) {
                    img.url = fileUrl
                    img.uploading = false
                    refreshEvidenceUI()
                } else {
                    img.uploading = false
                    refreshEvidenceUI()
                    ToastUtils.showToast(this@ReportUserActivity, "图片上传失败")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                img.uploading = false
                refreshEvidenceUI()
                ToastUtils.showToast(this@ReportUserActivity, "上传异常: ${e.message}")
            }
        }
    }

    /**
     * Rounds rather than truncates, e.g. at density 2.75, 80dp gives 220 px and 24dp gives 66 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).roundToInt()
    }

    companion object {
        const val EXTRA_TARGET_USER_ID = "extra_target_user_id"
        const val EXTRA_TARGET_USER_NAME = "extra_target_user_name"
        /**
         * Matched in onRequestPermissionsResult to tell this request apart from others reaching
         * the activity.
         */
        private const val REQUEST_GALLERY_PERMISSION = 2005
    }
}
