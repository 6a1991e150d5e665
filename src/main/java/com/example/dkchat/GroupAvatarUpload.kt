package com.example.dkchat

import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger

import io.openim.android.sdk.models.GroupInfo

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 异步生成、上传并更新群头像。
 *
 * 流程:
 * 1. 延迟 1 秒
 * 2. 调用 composeGroupAvatar() 合成群头像
 * 3. 根据文件扩展名映射对应 MIME 类型 (PNG→image/png / GIF→image/gif / WebP→image/webp / 默认 JPEG)
 * 4. 构建 multipart/form-data (字段名 "image") 上传
 * 5. 解析响应 BaseResponse<UploadImageData>，提取 url 字段
 * 6. 调用 OpenIMInitializer.updateGroupFaceURL 更新群头像
 *
 * 错误处理: 延迟之后的异常(协程取消除外，取消会继续向上抛出)仅记录日志，不向用户展示 Toast 或干扰提示
 *
 * @param memberIds 群成员 openIMId 列表
 * @param groupInfo 群信息，提供 groupID 用于更新头像
 */
suspend fun ConversationFragment.uploadGroupAvatar(memberIds: List<String>, groupInfo: GroupInfo) {
    // 延迟 1 秒
    delay(1000)

    // Only failures after the delay are caught, so a cancellation during the delay reaches the
    // caller.
    try {
        // 合成群头像 (返回本地文件，失败时返回 null)
        val composedFile = composeGroupAvatar(memberIds)
        // A null or missing file ends the upload silently, without a log entry.
        if (composedFile == null || !composedFile.exists()) {
            return
        }

        // 根据文件扩展名映射 MIME 类型
        val mimeType = when {
            // Matching is case-insensitive, so "A.PNG" maps to image/png. Anything else, including
            // ".jpg" or no extension, is sent as JPEG.
            composedFile.name.lowercase().endsWith(".png") -> "image/png"
            composedFile.name.lowercase().endsWith(".gif") -> "image/gif"
            composedFile.name.lowercase().endsWith(".webp") -> "image/webp"
            else -> "image/jpeg"
        }

        // 构建 multipart/form-data (字段名 "image")
        val requestBody = composedFile.asRequestBody(mimeType.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("image", composedFile.name, requestBody)

        // 调用上传接口
        val response = withContext(Dispatchers.IO) {
            uploadGroupAvatar(part)
        }

        if (response.isSuccessful) {
            val baseResponse = response.body()
            val code = baseResponse?.code ?: -1
            val url = baseResponse?.data?.url
            // Success needs an HTTP 2xx, body code 10000 and a non-empty url. A missing body gives
            // code -1 and is logged as a failure.
            if (code == 10000 && !url.isNullOrEmpty()) {
                FileLogger.i("GroupAvatar", "上传成功 url=$url, 开始调用 setGroupInfo")
                // A null groupID is passed as an empty string.
                OpenIMInitializer.updateGroupFaceURL(
                    groupInfo.groupID ?: "",
                    url,
                    CreateGroupAvatarCallback()
                )
            } else {
                FileLogger.e("GroupAvatar", "上传失败，响应码=$code, msg=${baseResponse?.msg}")
            }
        } else {
            FileLogger.e("GroupAvatar", "上传失败，HTTP ${response.code()} - ${response.message()}")
        }

    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        FileLogger.e("GroupAvatar", "异步生成/上传/更新群头像异常: ${e.message}")
    }
}
