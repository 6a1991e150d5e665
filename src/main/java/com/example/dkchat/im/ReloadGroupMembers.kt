/*
 * Fetches a group's member list and, when fewer than 10 members come back, composes an avatar from
 * their user IDs, uploads it and sets the returned URL as the group's face URL. Everything after
 * the fetch runs in a new IO coroutine scope, and a failure at any stage ends silently, with no
 * retry or report.
 */
package com.example.dkchat.im

import com.example.dkchat.api.RetrofitClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupMembersInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 【中文注释】群成员少于 10 人时，用成员头像合成群头像并上传，成功后更新群头像地址
 */
fun reloadGroupMembers(gid: String) {
    try {
        OpenIMInitializer.getGroupMemberList(object : OnBase<List<GroupMembersInfo>> {
            override fun onSuccess(data: List<GroupMembersInfo>) {
                // Only groups under 10 members get a composed avatar, so a group of exactly 10 is
                // left unchanged.
                if (data.size < 10) {
                    val scope = CoroutineScope(Dispatchers.IO)
                    scope.launch {
                        try {
                        // Null user IDs are dropped and duplicates removed, so each member counts
                        // at most once.
                        val ids = data.mapNotNull { it.userID }.distinct()
                        val composed = OpenIMInitializer.composeGroupAvatarFromMembers(ids)
                        if (composed != null && composed.exists()) {
                            val name = composed.name.lowercase()
                            // The MIME type comes from the extension: avatar.PNG lowercases to
                            // avatar.png and gets image/png, and any unlisted extension falls back
                            // to image/jpeg.
                            val mime = when {
                                name.endsWith(".png") -> "image/png"
                                name.endsWith(".gif") -> "image/gif"
                                name.endsWith(".webp") -> "image/webp"
                                else -> "image/jpeg"
                            }
                            val req = composed.asRequestBody(mime.toMediaTypeOrNull())
                            val part = MultipartBody.Part.createFormData("image", composed.name, req)
                            val resp = RetrofitClient.api.uploadImage(part)
                            if (resp.isSuccessful) {
                                val body = resp.body()
                                val url = body?.data?.url
                                // The group is updated only when the server's code is 10000 and a
                                // URL is present; a missing body maps to -1, which fails the
                                // check.
                                if ((body?.code ?: -1) == 10000 && !url.isNullOrEmpty()) {
                                    OpenIMInitializer.updateGroupFaceURL(gid, url, object : OnBase<String> {
                                        override fun onError(code: Int, error: String?) {}
                                        override fun onSuccess(data: String) {}
                                    })
                                }
                            }
                        }
                        } catch (_: Exception) {}
                    }
                }
            }
            override fun onError(code: Int, error: String?) {}
        }, gid, 0, 0, 500)
    } catch (_: Exception) {}
}
