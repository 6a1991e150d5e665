/*
 * Regenerates a group's avatar when the signed-in user owns the group. It checks ownership from
 * the group info, fetches the member list, composes an image from up to seven member IDs, uploads
 * it and writes the returned URL back as the group face URL. Each stage runs only if the previous
 * one succeeded, and failures at any stage end the chain with no retry or logging.
 */
package com.example.dkchat.im

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 群拥有者头像监听器
 */
class GroupOwnerAvatarListener(private val loginId: String, private val gid: String) : OnBase<List<GroupInfo>> {
    override fun onSuccess(data: List<GroupInfo>) {
        // Only the first GroupInfo is consulted. An empty list or a null ownerUserID gives "",
        // which fails the check below, so nothing happens.
        val owner = data.firstOrNull()?.ownerUserID ?: ""
        // Both sides are trimmed, so an owner ID of " u1" still matches loginId "u1".
        if (owner.isNotEmpty() && owner.trim() == loginId.trim()) {
            // The member lookup is started from an IO coroutine, but its result comes back through
            // a plain callback.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    OpenIMInitializer.getGroupMemberList(
                            object : OnBase<List<GroupMembersInfo>> {
                                override fun onSuccess(members: List<GroupMembersInfo>) {
                                    // Small groups only: a group of 7 members gets an avatar,
                                    // while 8 or more are skipped and logged.
                                    if (members.size >= 8) {
                                        FileLogger.i(
                                                "OpenIMInitializer",
                                                "群成员>=8，跳过头像生成: groupId=${gid}, size=${members.size}"
                                        )
                                        return
                                    }
                                    // 在IO线程中调用合成方法（composeGroupAvatarFromMembers是suspend函数）
                                    CoroutineScope(Dispatchers.IO).launch {
                                        try {
                                        // Null IDs are dropped and duplicates removed before the
                                        // cap. For example, IDs [a, a, b, null] become [a, b].
                                        val uids = members.mapNotNull { it.userID }.distinct().take(7)
                                        val file = OpenIMInitializer.composeGroupAvatarFromMembers(uids)
                                        if (file != null && file.exists()) {
                                            val fileName = file.name.lowercase()
                                            // The MIME type comes from the lowercased extension,
                                            // so "X.PNG" maps to image/png. Any other extension is
                                            // sent as image/jpeg.
                                            val contentType = when {
                                                fileName.endsWith(".png") -> "image/png"
                                                fileName.endsWith(".gif") -> "image/gif"
                                                fileName.endsWith(".webp") -> "image/webp"
                                                else -> "image/jpeg"
                                            }
                                            val requestFile = file.asRequestBody(contentType.toMediaTypeOrNull())
                                            // The upload is sent as a multipart field named
                                            // "image", using the file's own name.
                                            val multipartBody = MultipartBody.Part.createFormData("image", file.name, requestFile)
                                            val response = RetrofitClient.api.uploadImage(multipartBody)
                                            if (response.isSuccessful) {
                                                val body = response.body()
                                                // A missing body becomes -1, which fails the code
                                                // check, so a URL is only used when the body reports
                                                // 10000.
                                                val code = body?.code ?: -1
                                                val url = body?.data?.url
                                                if (code == 10000 && !url.isNullOrEmpty()) {
                                                    // The outcome of the face URL update is ignored by
                                                    // both callbacks.
                                                    OpenIMInitializer.updateGroupFaceURL(
                                                            gid,
                                                            url,
                                                            object : OnBase<String> {
                                                                override fun onSuccess(data: String) {}

                                                                override fun onError(code: Int, error: String?) {}
                                                            }
                                                    )
                                                }
                                            }
                                        }
                                        } catch (_: Exception) {}
                                    }
                                }

                                // If the member list cannot be fetched, no avatar is generated.
                                override fun onError(errCode: Int, errMsg: String?) {}
                            },
                            gid,
                            0,
                            0,
                            500
                    )
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * If the group info request fails, the avatar step is silently skipped.
     */
    override fun onError(code: Int, error: String?) {}
}
