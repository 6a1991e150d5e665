package com.example.dkchat

import android.app.ProgressDialog
import android.net.Uri
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * 上传聊天背景图，成功后写入会话 ex（chatBackground）
 */
suspend fun uploadBackgroundTask(path: String, activity: ConversationSettingsActivity, progressDialog: ProgressDialog) {
    // Becomes null when the response is not a success, the body code is not 10000, the URL is
    // missing, or any exception is thrown.
    val url = try {
        withContext(Dispatchers.IO) {
            // PictureSelector 在新系统上给出 content:// 路径，先复制到缓存再上传
            val file = if (path.startsWith("content://")) {
                // The timestamp keeps each copy's name unique. The copy stays in the cache
                // directory after the upload.
                File(activity.cacheDir, "chat_bg_${System.currentTimeMillis()}.jpg").also { out ->
                    activity.contentResolver.openInputStream(Uri.parse(path))!!.use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            } else {
                File(path)
            }
            val part = MultipartBody.Part.createFormData("image", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
            val response = RetrofitClient.api.uploadImage(part)
            val body = response.body()
            if (response.isSuccessful && body?.code == 10000) body.data?.url else null
        }
    } catch (e: CancellationException) {
        progressDialog.dismiss()
        throw e
    } catch (e: Exception) {
        FileLogger.e(activity.TAG, "上传聊天背景失败: ${e.message}")
        null
    }
    progressDialog.dismiss()
    // An empty URL is treated the same as a failure.
    if (url.isNullOrEmpty()) {
        ToastUtils.showToast(activity, "上传背景失败")
    } else {
        activity.updateConversationBackground(url)
    }
}
