/*
 * Renders a chat's messages in a RecyclerView and runs the file, media, voice and call actions
 * those rows trigger. The top-level helpers turn SDK Message payloads into display text:
 * notification JSON, custom-element JSON and file elements. Other helpers guess MIME types, check
 * permissions and drive DownloadManager downloads. MessageAdapter picks one of three row kinds per
 * message; onBindViewHolder resets the recycled row, then bindContent fills the bubble by content
 * type and returns the tap action. The adapter keeps per-clientMsgID state (local media paths,
 * upload percentages, selection, highlight) that moveKeys re-keys when a message's client ID
 * changes.
 */
package com.example.dkchat.ui.adapter

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.CircleCropTransformation

import com.example.dkchat.ChatActivity
import com.example.dkchat.MessageVideoPlayAction
import com.example.dkchat.databinding.ItemAudioToTextResultBinding
import com.example.dkchat.databinding.ItemQuoteMessageBinding
import com.example.dkchat.databinding.ItemTranslationResultBinding
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.AudioPlayerManager

import com.example.dkchat.R
import com.example.dkchat.utils.DownloadTaskStore
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.models.Message

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Builds the recall notice from the JSON in notificationElem.detail. Blank detail or any parse
 * failure yields the generic recalled text. A clickable re-edit link is appended only when three
 * things hold: canReEdit is true, originalContent is non-blank and shouldShowReEditButton is set.
 * noticeText sets that last flag from a five-minute window after sendTime.
 */
private fun buildRevokeText(
    message: Message,
    currentUserID: String?,
    onReEditClick: ((messageId: String, originalContent: String) -> Unit)?,
    shouldShowReEditButton: Boolean = true
): CharSequence {
    val detail = message.notificationElem?.detail
    if (detail.isNullOrBlank()) {
        return "消息已撤回"
    }

    return try {
        val jsonObject = JSONObject(detail)
        val isAdminRevoke = jsonObject.optBoolean("isAdminRevoke", false)
        val fallbackRevokerName = jsonObject.optString("revokerNickname")
        val revokerUserID = jsonObject.optString("revokerID")
        val fallbackSourceMessageSenderNickname = jsonObject.optString("sourceMessageSenderNickname")
        val canReEdit = jsonObject.optBoolean("canReEdit", false)
        val originalContent = jsonObject.optString("originalContent", "")

        // A non-blank revokerID is looked up through FriendUtils.getRemarkName. A null or blank
        // result falls back to revokerNickname from the JSON.
        val resolvedRevokerName = when {
            revokerUserID.isNotBlank() -> FriendUtils.getRemarkName(revokerUserID)
            else -> null
        }
        val revokerName = when {
            !resolvedRevokerName.isNullOrBlank() -> resolvedRevokerName
            else -> fallbackRevokerName
        }

        // Precedence, highest first: an admin recall; a message whose sendID is the current user,
        // which reads as "you"; the resolved revoker name; the original sender's nickname; and
        // finally the generic text. The self check compares message.sendID, not revokerID.
        val baseText = when {
            isAdminRevoke -> "管理员撤回了消息"
            message.sendID == currentUserID -> "你撤回了消息"
            revokerName.isNotBlank() -> "$revokerName 撤回了消息"
            fallbackSourceMessageSenderNickname.isNotBlank() -> "$fallbackSourceMessageSenderNickname 撤回了消息"
            else -> "消息已撤回"
        }

        if (!canReEdit) {
            baseText
        } else if (originalContent.isBlank() || !shouldShowReEditButton) {
            baseText
        } else {
            // The clickable range starts one character after baseText, skipping the separating
            // space. Example: baseText of length 5 plus the five-character suffix gives 10
            // characters; start is 6 and end is 10, so only the four link characters react.
            val suffix = " 重新编辑"
            val spannable = SpannableString(baseText + suffix)
            val start = baseText.length + 1
            val end = start + "重新编辑".length
            // The span only reacts to taps when the TextView uses a LinkMovementMethod, which the
            // notice rows get in onCreateViewHolder.
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Prefers serverMsgID, then clientMsgID, and passes an empty string when both
                    // are null. The callback built in noticeText ignores this ID and uses only the
                    // content.
                    val messageId = message.serverMsgID ?: message.clientMsgID ?: ""
                    onReEditClick?.invoke(messageId, originalContent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Fixed purple colour without underline, set after super.updateDrawState so it
                    // overrides the default link style.
                    ds.color = Color.parseColor("#6E5CE6")
                    ds.isUnderlineText = false
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable
        }
    } catch (e: Exception) {
        "消息已撤回"
    }
}

/**
 * Maps group notification content types to one line of text. Blank detail gets a fixed wording per
 * type. Otherwise the JSON is parsed, and each branch names the acting or affected user,
 * preferring nickname and falling back to userID. Malformed JSON or an unlisted type gives the
 * generic group notice.
 */
private fun buildGroupNotificationText(message: Message): String {
    val detail = message.notificationElem?.detail
    if (detail.isNullOrBlank()) {
        return when (message.contentType) {
            1501 -> "群聊已创建"
            1502 -> "群信息已修改"
            1504 -> "有成员退出群聊"
            1507 -> "现在是群主"
            1508 -> "有成员退出群聊"
            1510 -> "新成员加入群聊"
            1511 -> "群聊已解散"
            1514 -> "全员禁言已开启"
            1515 -> "全员禁言已关闭"
            1516 -> "群成员信息已修改"
            1519 -> "群公告已修改"
            1520 -> "群名称已修改"
            else -> "群组通知"
        }
    }

    // In every branch below, takeIf makes an empty nickname fall through to userID, and a missing
    // object gives "", which selects the branch's anonymous wording.
    return try {
        val jsonObject = JSONObject(detail)
        when (message.contentType) {
            1501 -> {
                val opUser = jsonObject.optJSONObject("opUser")
                val opUserName = opUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: opUser?.optString("userID") ?: ""
                if (opUserName.isNotBlank()) "$opUserName 创建了群聊" else "群聊已创建"
            }
            1502 -> {
                val opUser = jsonObject.optJSONObject("opUser")
                val opUserName = opUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: opUser?.optString("userID") ?: ""
                if (opUserName.isNotBlank()) "$opUserName 修改了群信息" else "群信息已修改"
            }
            1504 -> {
                val quitUser = jsonObject.optJSONObject("quitUser")
                val quitUserName = quitUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: quitUser?.optString("userID") ?: ""
                if (quitUserName.isNotBlank()) "$quitUserName 退出了群聊" else "有成员退出群聊"
            }
            1507 -> {
                val opUser = jsonObject.optJSONObject("opUser")
                // Reads newGroupOwner first and accepts newOwner as an alternate key. The new
                // owner's name takes precedence over the operator's name.
                val newOwner = jsonObject.optJSONObject("newGroupOwner") ?: jsonObject.optJSONObject("newOwner")
                val opUserName = opUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: opUser?.optString("userID") ?: ""
                val newOwnerName = newOwner?.optString("nickname")?.takeIf { it.isNotBlank() } ?: newOwner?.optString("userID") ?: ""
                when {
                    !newOwnerName.isBlank() -> "$newOwnerName 现在是群主"
                    !opUserName.isBlank() -> "$opUserName 转让了群主"
                    else -> "现在是群主"
                }
            }
            1508 -> {
                // Entries without any name are skipped. One name is shown alone; several are
                // joined with "、" and followed by the count, so three names give "A、B、C 等3人退出群聊".
                // When the array is absent or empty, a single kickedUser object is tried instead.
                val kickedUserList = jsonObject.optJSONArray("kickedUserList")
                if (kickedUserList != null && kickedUserList.length() > 0) {
                    val kickedUsers = mutableListOf<String>()
                    for (i in 0 until kickedUserList.length()) {
                        val user = kickedUserList.optJSONObject(i)
                        val name = user?.optString("nickname")?.takeIf { it.isNotBlank() } ?: user?.optString("userID") ?: ""
                        if (name.isNotBlank()) {
                            kickedUsers.add(name)
                        }
                    }
                    when {
                        // Reached when the list had entries but every entry lacked both nickname
                        // and userID.
                        kickedUsers.isEmpty() -> "有成员退出群聊"
                        kickedUsers.size == 1 -> "${kickedUsers[0]} 退出群聊"
                        else -> "${kickedUsers.joinToString("、")} 等${kickedUsers.size}人退出群聊"
                    }
                } else {
                    val kickedUser = jsonObject.optJSONObject("kickedUser")
                    val kickedUserName = kickedUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: kickedUser?.optString("userID") ?: ""
                    if (kickedUserName.isNotBlank()) "$kickedUserName 退出群聊" else "有成员退出群聊"
                }
            }
            // Type 1509 has no entry in the blank-detail table above, so with empty detail it
            // shows the generic notice. With detail, inviter and invitees are combined: both
            // present gives "X 邀请 Y 加入群聊", invitees alone give a join sentence, and an inviter
            // alone gives an invite sentence.
            1509 -> {
                val inviterUser = jsonObject.optJSONObject("inviterUser")
                val invitedUserList = jsonObject.optJSONArray("invitedUserList")
                val inviterName = inviterUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: inviterUser?.optString("userID") ?: ""
                if (invitedUserList != null && invitedUserList.length() > 0) {
                    val invitedUsers = mutableListOf<String>()
                    for (i in 0 until invitedUserList.length()) {
                        val user = invitedUserList.optJSONObject(i)
                        val name = user?.optString("nickname")?.takeIf { it.isNotBlank() } ?: user?.optString("userID") ?: ""
                        if (name.isNotBlank()) {
                            invitedUsers.add(name)
                        }
                    }
                    when {
                        inviterName.isNotBlank() && invitedUsers.isNotEmpty() -> {
                            val invitedText = if (invitedUsers.size == 1) invitedUsers[0]
                            else "${invitedUsers.joinToString("、")} 等${invitedUsers.size}人"
                            "$inviterName 邀请 $invitedText 加入群聊"
                        }
                        invitedUsers.isNotEmpty() -> {
                            if (invitedUsers.size == 1) "${invitedUsers[0]} 加入了群聊"
                            else "${invitedUsers.joinToString("、")} 等${invitedUsers.size}人加入了群聊"
                        }
                        else -> "新成员受邀加入群聊"
                    }
                } else if (inviterName.isNotBlank()) {
                    "$inviterName 邀请新成员加入群聊"
                } else {
                    "新成员受邀加入群聊"
                }
            }
            1510 -> {
                val entrantUser = jsonObject.optJSONObject("entrantUser")
                val entrantUserName = entrantUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: entrantUser?.optString("userID") ?: ""
                if (entrantUserName.isNotBlank()) "$entrantUserName 加入了群聊" else "新成员加入群聊"
            }
            1511 -> {
                val opUser = jsonObject.optJSONObject("opUser")
                val opUserName = opUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: opUser?.optString("userID") ?: ""
                if (opUserName.isNotBlank()) "$opUserName 解散了群聊" else "群聊已解散"
            }
            1514 -> {
                val opUser = jsonObject.optJSONObject("opUser")
                val opUserName = opUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: opUser?.optString("userID") ?: ""
                if (opUserName.isNotBlank()) "$opUserName 开启了全员禁言" else "全员禁言已开启"
            }
            1515 -> {
                val opUser = jsonObject.optJSONObject("opUser")
                val opUserName = opUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: opUser?.optString("userID") ?: ""
                if (opUserName.isNotBlank()) "$opUserName 关闭了全员禁言" else "全员禁言已关闭"
            }
            1516 -> {
                // The user comes from the changedUser key. Both names present produce the
                // operator-changed-member wording; only the member's name produces the passive
                // form.
                val mutedUser = jsonObject.optJSONObject("changedUser")
                val opUser = jsonObject.optJSONObject("opUser")
                val mutedUserName = mutedUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: mutedUser?.optString("userID") ?: ""
                val opUserName = opUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: opUser?.optString("userID") ?: ""
                when {
                    opUserName.isNotBlank() && mutedUserName.isNotBlank() -> "$opUserName 修改了 $mutedUserName 的群信息"
                    mutedUserName.isNotBlank() -> "$mutedUserName 的群信息已修改"
                    else -> "群成员信息已修改"
                }
            }
            1520 -> {
                val opUser = jsonObject.optJSONObject("opUser")
                val opUserName = opUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: opUser?.optString("userID") ?: ""
                if (opUserName.isNotBlank()) "$opUserName 修改了群名称" else "群名称已修改"
            }
            1519 -> {
                val opUser = jsonObject.optJSONObject("opUser")
                val group = jsonObject.optJSONObject("group")
                val opUserName = opUser?.optString("nickname")?.takeIf { it.isNotBlank() } ?: opUser?.optString("userID") ?: ""
                // Announcement text comes from group.notification, trimmed. When present, it is
                // appended on a new line after a colon.
                val announcement = group?.optString("notification")?.trim().orEmpty()
                when {
                    opUserName.isNotBlank() && announcement.isNotBlank() ->
                        "$opUserName 修改了群公告:\n$announcement"
                    opUserName.isNotBlank() ->
                        "$opUserName 修改了群公告"
                    announcement.isNotBlank() ->
                        "群公告已修改:\n$announcement"
                    else ->
                        "群公告已修改"
                }
            }
            else -> "群组通知"
        }
    } catch (_: Exception) {
        "群组通知"
    }
}

/**
 * Fixed text per friend notification type. No JSON is read, so the text never names the other
 * user.
 */
private fun buildFriendNotificationText(message: Message): String = when (message.contentType) {
    1201 -> "好友申请已通过，开始聊天吧！"
    1202 -> "好友申请已拒绝"
    1203 -> "收到好友申请"
    1204 -> "已添加为好友"
    1205 -> "已删除好友"
    1206 -> "好友备注已设置"
    1207 -> "已添加到黑名单"
    1208 -> "已从黑名单移除"
    else -> "好友通知"
}

/**
 * A message counts as system only when contentType is 110 and customElem.description is exactly
 * "system_msg". It logs on every call, and getItemViewType calls it for each basic-type row it is
 * asked about.
 */
private fun isSystemMessage(message: Message): Boolean {
    if (message.contentType != 110) return false
    val customElem = message.customElem ?: return false
    val description = customElem.description
    val isSystem = description == "system_msg"
    FileLogger.i("MessageAdapter", "isSystemMessage: $isSystem, description: $description")
    return isSystem
}

/**
 * Returns null unless description is "call_msg" and data parses as JSON. content comes from data,
 * while call_event and call_time come from the separate extension JSON. A broken extension is
 * ignored, so the message falls to the invite wording.
 */
private fun parseCallMessage(message: Message): CallMessageInfo? {
    if (message.customElem?.description != "call_msg") return null
    val data = message.customElem?.data ?: return null
    return try {
        val json = JSONObject(data)
        val content = json.optString("content", "")

        var callEvent = ""
        var callTime = 0
        val extension = message.customElem?.extension
        if (extension != null) {
            try {
                val extJson = JSONObject(extension)
                callEvent = extJson.optString("call_event", "")
                callTime = extJson.optInt("call_time", 0)
            } catch (e: Exception) {
            }
        }

        val eventText = when (callEvent) {
            "onUserNoResponse" -> "无人接听"
            "onUserLineBusy" -> "对方忙线中"
            "onError" -> "通话异常"
            "onUserReject" -> "已拒绝"
            "onCallEnd" -> {
                // callTime is whole seconds. 125 gives minutes 2, seconds 5 and "通话时长 2分5秒"; 45
                // gives "通话时长 45秒". Zero or a missing value shows the call-ended text without a
                // duration.
                if (callTime > 0) {
                    val minutes = callTime / 60
                    val seconds = callTime % 60
                    val timeStr = if (minutes > 0) "${minutes}分${seconds}" else "${seconds}"
                    "通话时长 ${timeStr}秒"
                } else {
                    "通话结束"
                }
            }
            else -> "邀请通话"
        }
        CallMessageInfo(eventText, content, callEvent)
    } catch (e: Exception) {
        null
    }
}

/**
 * True for any custom message whose description is "call_msg"; unlike parseCallMessage it does not
 * parse the payload.
 */
private fun isCallResultMessage(message: Message): Boolean {
    if (message.contentType != 110) return false
    return message.customElem?.description == "call_msg"
}

/**
 * Recognises a custom file payload by contentType 1102 inside the data JSON. fileSize is treated
 * as megabytes and converted to bytes before formatting, so 2.5 becomes 2621440 bytes and "2.5
 * MB". A zero, negative or missing size leaves the size text empty.
 */
private fun parseCustomFile(message: Message): CustomFileInfo? {
    val data = message.customElem?.data ?: return null
    return try {
        val json = JSONObject(data)
        val contentType = json.optInt("contentType", -1)
        if (contentType == 1102) {
            CustomFileInfo(
                json.optString("fileName"),
                json.optString("fileUrl"),
                json.optDouble("fileSize", -1.0).let { size ->
                    if (size > 0) formatFileSizeHumanFromBytes((size * 1024.0 * 1024.0).toLong()) else ""
                },
                json.optString("fileType")
            )
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Single-line label used as the last resort for custom messages in bindContent. Call payloads get
 * the same event wording as parseCallMessage, with content as fallback. File payloads get "文件:
 * name (size)". Missing data, other payloads or bad JSON yield the low-version placeholder.
 */
private fun parseCustomFileLabel(message: Message): String {
    val data = message.customElem?.data ?: return "[APP版本过低, 无法显示]"
    return try {
        val json = JSONObject(data)
        val isCallMsg = message.customElem?.description == "call_msg"
        if (isCallMsg) {
            val content = json.optString("content", "通话消息")
            // 尝试从客户端自定义的 extension 字段中读取（若存在），否则显示 content
            val extension = message.customElem?.extension
            if (extension != null) {
                try {
                    val extJson = JSONObject(extension)
                    val callEvent = extJson.optString("call_event", "")
                    val callTime = extJson.optInt("call_time", 0)
                    return when (callEvent) {
                        "onUserNoResponse" -> "无人接听"
                        "onUserLineBusy" -> "对方忙线中"
                        "onError" -> "通话异常"
                        "onUserReject" -> "已拒绝"
                        "onCallEnd" -> if (callTime > 0) "通话时长 ${if (callTime / 60 > 0) "${callTime / 60}分${callTime % 60}" else "${callTime % 60}"}秒" else "通话结束"
                        else -> "邀请通话"
                    }
                } catch (e: Exception) {
                }
            }
            return content
        }
        val contentType = json.optInt("contentType", -1)
        if (contentType == 1102) {
            val fileName = json.optString("fileName")
            val fileUrl = json.optString("fileUrl")
            val fileSize = json.optDouble("fileSize", -1.0)
            val fileType = json.optString("fileType")
            val displaySize = if (fileSize > 0) formatFileSizeHumanFromBytes((fileSize * 1024.0 * 1024.0).toLong()) else ""
            "文件: $fileName" + if (!displaySize.isNullOrBlank()) " ($displaySize)" else ""
        } else {
            "[APP版本过低, 无法显示]"
        }
    } catch (e: Exception) {
        "[APP版本过低, 无法显示]"
    }
}

private fun formatFileSizeMB(sizeMB: Double): String = try { String.format(Locale.getDefault(), "%.1f MB", sizeMB) } catch (e: Exception) { "$sizeMB MB" }

/**
 * When fileName is blank, the name is taken from the last path segment of the sanitised sourceUrl,
 * then from the local filePath's name. No name at all gives "[文件]". A positive byte size adds a
 * second line with the human-readable size.
 */
private fun parseStandardFileLabel(message: Message): String {
    val fe = message.fileElem
    var fileName = fe?.fileName ?: ""
    val sizeBytes = fe?.fileSize ?: 0L
    if (fileName.isBlank()) {
        val url = sanitizeUrl(fe?.sourceUrl)
        val path = fe?.filePath
        fileName = when {
            !url.isNullOrBlank() -> Uri.parse(url).lastPathSegment ?: ""
            !path.isNullOrBlank() -> File(path).name
            else -> ""
        }
    }
    if (fileName.isBlank()) return "[文件]"
    val sizeText = when {
        sizeBytes > 0 -> formatFileSizeHumanFromBytes(sizeBytes)
        else -> ""
    }
    return if (sizeText.isNullOrBlank()) "文件: $fileName" else "文件: $fileName\n文件大小: $sizeText"
}

/**
 * Always megabytes with one decimal, even for small files: 524288 bytes give "0.5 MB". bindMedia
 * uses it for the video size label.
 */
private fun formatFileSizeMBFromBytes(sizeBytes: Long): String = try { String.format(Locale.getDefault(), "%.1f MB", sizeBytes / (1024.0 * 1024.0)) } catch (e: Exception) { "$sizeBytes B" }

/**
 * Binary units with 1024 steps: 512 gives "512 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
 * From 1 GiB up, two decimals are used. Formatting follows the default locale, so the decimal
 * separator can differ. Negative values land in the bytes branch.
 */
private fun formatFileSizeHumanFromBytes(sizeBytes: Long): String {
    val kb = 1024.0
    val mb = kb * 1024.0
    val gb = mb * 1024.0
    return try {
        when {
            sizeBytes < kb -> String.format(Locale.getDefault(), "%d B", sizeBytes)
            sizeBytes < mb -> String.format(Locale.getDefault(), "%.1f KB", sizeBytes / kb)
            sizeBytes < gb -> String.format(Locale.getDefault(), "%.1f MB", sizeBytes / mb)
            else -> String.format(Locale.getDefault(), "%.2f GB", sizeBytes / gb)
        }
    } catch (e: Exception) {
        "$sizeBytes B"
    }
}

/**
 * Asks before downloading, appending the size in parentheses when known. If building or showing
 * the dialog throws, it toasts and starts the download at once. Exceptions from onConfirm are
 * swallowed on both paths.
 */
private fun showDownloadConfirmDialog(context: Context, fileName: String, sizeText: String?, onConfirm: () -> Unit) {
    try {
        val msg = if (sizeText.isNullOrBlank()) "是否下载: $fileName" else "是否下载: $fileName ($sizeText)"
        AlertDialog.Builder(context)
            .setTitle("下载文件")
            .setMessage(msg)
            .setPositiveButton("下载") { _, _ ->
                try { onConfirm() } catch (_: Exception) {}
            }
            .setNegativeButton("取消", null)
            .show()
    } catch (e: Exception) {
        try {
            (context as? android.app.Activity)?.let { ToastUtils.showToast(it, "开始下载: $fileName") } ?: Toast.makeText(context, "开始下载: $fileName", Toast.LENGTH_SHORT).show()
            onConfirm()
        } catch (_: Exception) {}
    }
}

/**
 * Only the file name decides the icon. A ".apk" extension, or a name ending in ".apk.1", gets the
 * package icon; anything else gets the generic file icon.
 */
private fun getFileIconRes(fileName: String?, fileType: String?): Int {
    val nameLower = fileName ?: ""
    val ext = nameLower.substringAfterLast('.', "").lowercase(Locale.getDefault())
    return if (ext == "apk" || (fileName?.lowercase(Locale.ROOT)?.endsWith(".apk.1") == true)) {
        R.drawable.apk_document_24px
    } else {
        R.drawable.file_present_24px
    }
}

/**
 * Returns false without enqueuing when the app may not request package installs (API 26 and up) or
 * when enqueueing throws, so downloadFile can fall back to a plain download. On success, a one-off
 * receiver waits for this download ID, launches the installer on the downloaded file's URI and
 * unregisters itself.
 */
private fun tryDownloadAndInstallApk(context: Context, url: String, fileName: String): Boolean {
    val appCtx = context.applicationContext
    val canInstall = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) appCtx.packageManager.canRequestPackageInstalls() else true
    } catch (e: Exception) { false }
    if (!canInstall) return false
    return try {
        val dm = appCtx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setMimeType("application/vnd.android.package-archive")
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        val id = dm.enqueue(req)
        // Recording in DownloadTaskStore is best-effort; a failure there never stops the download.
        try { DownloadTaskStore.recordEnqueued(appCtx, id, url, fileName, null, "application/vnd.android.package-archive") } catch (_: Exception) {}
        // Registered on the application context, so it is not tied to the chat screen. It stays
        // registered until the broadcast for its own download ID arrives.
        appCtx.registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val did = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (did == id) {
                    val uri = dm.getUriForDownloadedFile(id)
                    if (uri != null) {
                        val view = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        try { c.startActivity(view) } catch (_: Exception) {}
                    }
                    try { c.unregisterReceiver(this) } catch (_: Exception) {}
                }
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Removes every backtick and trims surrounding whitespace; null stays null.
 */
private fun sanitizeUrl(url: String?): String? = url?.replace("`", "")?.trim()

/**
 * From API 29 the check is skipped and true is returned. Earlier versions require
 * WRITE_EXTERNAL_STORAGE to be granted.
 */
private fun hasStoragePermission(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        true
    } else {
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Does nothing from API 29 up. Request code 1001 is what the activity's permission result callback
 * receives.
 */
private fun requestStoragePermission(activity: Activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
    }
}

/**
 * Keeps only the last path component, splitting on both slash kinds, so "a/b\c.pdf" becomes
 * "c.pdf" and the file lands directly in the app's Downloads subfolder. Empty, "." and ".." throw
 * IllegalArgumentException, which every caller catches as a failed download.
 */
private fun downloadSubPath(fileName: String): String {
    val name = fileName.substringAfterLast('/').substringAfterLast('\\').trim()
    require(name.isNotEmpty() && name != "." && name != "..") { "无效的文件名" }
    return "DKChat/$name"
}

/**
 * Fire-and-forget download into the public Downloads subfolder. Progress is left to the system
 * notification and downloads UI. Any failure, including an invalid name, shows a toast with the
 * exception message.
 */
private fun startDownloadToPublicDownloads(context: Context, url: String, fileName: String) {
    try {
        val subPath = downloadSubPath(fileName)
        val uri = Uri.parse(url)
        val req = DownloadManager.Request(uri)
            .setTitle(fileName)
            .setDescription("下载文件")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, subPath)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setVisibleInDownloadsUi(true)
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = dm.enqueue(req)
        try { DownloadTaskStore.recordEnqueued(context, id, url, fileName, subPath, guessMimeType(fileName, null)) } catch (_: Exception) {}
        (context as? Activity)?.let { ToastUtils.showToast(it, "开始下载：$fileName") } ?: Toast.makeText(context, "开始下载：$fileName", Toast.LENGTH_SHORT).show()

    } catch (e: Exception) {
        (context as? Activity)?.let { ToastUtils.showToast(it, "下载失败：${e.message}") } ?: Toast.makeText(context, "下载失败：${e.message}", Toast.LENGTH_LONG).show()
    }
}

/**
 * Opens an existing URI through a chooser with read permission granted. Failures are reported by
 * toast, not thrown.
 */
private fun openFileWithUri(context: Context, uri: Uri, fileName: String, fileType: String?) {
    val mime = guessMimeType(fileName, fileType)
    try {
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(view, "选择应用打开"))
    } catch (e: Exception) {
        (context as? Activity)?.let { ToastUtils.showToast(it, "无法打开文件：${e.message}") } ?: Toast.makeText(context, "无法打开文件：${e.message}", Toast.LENGTH_LONG).show()
    }
}

/**
 * Enqueues the download, then polls DownloadManager from a daemon thread every 300 ms and posts
 * progress to the given views on the main thread. container, bar and tv may each be null; then
 * only toasts report the outcome.
 */
private fun startDownloadWithProgress(context: Context, url: String, fileName: String, container: LinearLayout?, bar: ProgressBar?, tv: TextView?) {
    try {
        val subPath = downloadSubPath(fileName)
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, subPath)
            .setVisibleInDownloadsUi(true)
        val id = dm.enqueue(req)
        try { DownloadTaskStore.recordEnqueued(context, id, url, fileName, subPath, guessMimeType(fileName, null)) } catch (_: Exception) {}
        container?.visibility = View.VISIBLE
        tv?.text = "0%"
        bar?.isIndeterminate = false
        bar?.progress = 0
        // Main-looper handler, because the views and toasts must be touched on the UI thread while
        // polling runs on the background thread.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            var finished = false
            // 连续查询不到下载记录的次数，超过上限后放弃轮询
            var missCount = 0
            while (!finished) {
                var cursor: Cursor? = null
                try {
                    cursor = dm.query(DownloadManager.Query().setFilterById(id))
                    if (cursor != null && cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        val soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        // Integer percentage: 3000 of 12000 bytes gives 25. While the total size
                        // is not yet known (not positive), the bar stays at 0.
                        val pct = if (total > 0) ((soFar * 100 / total).toInt()) else 0
                        handler.post {
                            container?.visibility = View.VISIBLE
                            tv?.text = "$pct%"
                            bar?.progress = pct
                        }
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                finished = true
                                handler.post {
                                    try { DownloadTaskStore.refreshOne(context, id) } catch (_: Exception) {}
                                    (context as? Activity)?.let { ToastUtils.showToast(it, "下载完成：$fileName") }
                                    container?.visibility = View.GONE
                                }
                            }
                            DownloadManager.STATUS_FAILED -> {
                                finished = true
                                handler.post {
                                    try { DownloadTaskStore.refreshOne(context, id) } catch (_: Exception) {}
                                    container?.visibility = View.GONE
                                    (context as? Activity)?.let { ToastUtils.showToast(it, "下载失败") } ?: Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                            else -> {}
                        }
                        // A found row resets the miss counter. Only more than 20 consecutive empty
                        // queries, about six seconds at 300 ms each, end polling with the
                        // query-failure toast.
                        missCount = 0
                    } else if (++missCount > 20) {
                        finished = true
                        handler.post {
                            container?.visibility = View.GONE
                            (context as? Activity)?.let { ToastUtils.showToast(it, "下载状态查询失败") }
                        }
                    }
                    // Any exception during a query or read ends the loop without a toast, leaving
                    // the progress row as last posted.
                    cursor?.close()
                } catch (_: Exception) {
                    finished = true
                }
                if (!finished) {
                    try { Thread.sleep(300) } catch (_: Exception) {}
                }
            }
        }.apply { isDaemon = true }.start()
    } catch (e: Exception) {
        (context as? Activity)?.let { ToastUtils.showToast(it, "启动下载失败: ${e.message}") }
    }
}

/**
 * Prefers a content URI from the packageName + ".fileprovider" authority. If that throws, for
 * example because the file is outside the provider's configured paths, it falls back to a file
 * URI. Returns whether the chooser was started.
 */
private fun openFileWithChooser(context: Context, file: File, fileName: String, fileType: String?): Boolean {
    val mime = guessMimeType(fileName, fileType)
    val uri: Uri = try {
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    } catch (e: Exception) {
        Uri.fromFile(file)
    }
    return try {
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(view, "选择应用打开"))
        true
    } catch (e: Exception) {
        (context as? Activity)?.let { ToastUtils.showToast(it, "无法打开文件：${e.message}") } ?: Toast.makeText(context, "无法打开文件：${e.message}", Toast.LENGTH_LONG).show()
        false
    }
}

private fun guessMimeType(fileName: String?, fileType: String?): String {
    val nameLower = fileName?.lowercase(Locale.getDefault()) ?: ""
    val typeLower = fileType?.lowercase(Locale.getDefault()) ?: ""
    if (typeLower == "apk" || nameLower.endsWith(".apk")) return "application/vnd.android.package-archive"
    if (nameLower.endsWith(".pdf")) return "application/pdf"
    if (nameLower.endsWith(".doc") || nameLower.endsWith(".docx")) return "application/msword"
    if (nameLower.endsWith(".xls") || nameLower.endsWith(".xlsx")) return "application/vnd.ms-excel"
    if (nameLower.endsWith(".ppt") || nameLower.endsWith(".pptx")) return "application/vnd.ms-powerpoint"
    if (nameLower.endsWith(".txt")) return "text/plain"
    val ext = nameLower.substringAfterLast('.', "")
    val mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    return mt ?: "*/*"
}

private fun isApkFile(name: String?, url: String?): Boolean {
    return try {
        if (!name.isNullOrBlank() && name.lowercase(Locale.getDefault()).endsWith(".apk")) return true
        if (!url.isNullOrBlank()) {
            val base = url.substringBefore('?').substringBefore('#').lowercase(Locale.getDefault())
            base.endsWith(".apk")
        } else false
    } catch (e: Exception) { false }
}

/**
 * Same capability check as at the start of tryDownloadAndInstallApk; below API 26 it always
 * reports true.
 */
private fun hasInstallPermission(context: Context): Boolean {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.packageManager.canRequestPackageInstalls() else true
    } catch (e: Exception) { false }
}

/**
 * Opens the unknown-sources settings page for this package after a hint toast. If that page cannot
 * be started, it opens the general settings screen instead.
 */
private fun promptInstallUnknownSources(context: Context) {
    try {
        (context as? Activity)?.let { ToastUtils.showToast(it, "请在设置中允许安装未知应用") } ?: Toast.makeText(context, "请在设置中允许安装未知应用", Toast.LENGTH_LONG).show()
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (e: Exception) {
        try { context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }
}

/**
 * 判断是否为基础消息类型
 */
private fun isBasicMessageType(contentType: Int): Boolean {
    // Basic types get bubble rows. getItemViewType renders every other type, including recalls and
    // notifications, as a centred notice.
    return when (contentType) {
        101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
        113, 114, 115 -> true
        else -> false
    }
}

/**
 * Friend notification types span 1201 to 1208 inclusive, matching the branches in
 * buildFriendNotificationText.
 */
private fun isFriendNotificationMessage(contentType: Int): Boolean =
    contentType in 1201..1208

/**
 * Any type from 1501 to 1520 is routed to buildGroupNotificationText, which falls back to the
 * generic notice for types it has no branch for.
 */
private fun isGroupNotificationMessage(contentType: Int): Boolean =
    contentType in 1501..1520

/**
 * Same set as isBasicMessageType minus 113, so 113 rows show no checkbox and ignore taps in
 * multi-select mode.
 */
private fun isSelectableMessageType(type: Int): Boolean {
    return when (type) {
        101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
        114, 115 -> true
        else -> false
    }
}

/**
 * 聊天消息列表适配器：自己发的气泡、对方的气泡、居中的通知/撤回提示三种行
 */
class MessageAdapter(
    private val activity: ChatActivity,
    private val currentUserID: String
) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    /**
     * Backing list, exposed and mutable. Code that changes it directly must also call the matching
     * notify method; only the update helpers below notify on their own.
     */
    val messages = mutableListOf<Message>()
    /**
     * Local file path per clientMsgID. bindMedia prefers it over any other source while the file
     * exists.
     */
    private val localMediaPaths = mutableMapOf<String, String>()
    /**
     * Upload percent per clientMsgID. bindMedia shows the overlay only while the message status is
     * 1 and the value is below 100.
     */
    private val uploadProgress = mutableMapOf<String, Int>()
    /**
     * Leaving multi-select clears the selection, and every change rebinds all rows so checkboxes
     * appear or disappear.
     */
    var multiSelectMode = false
        set(value) {
            field = value
            if (!value) selectedIds.clear()
            notifyDataSetChanged()
        }
    /**
     * Insertion-ordered, so selected IDs come back in the order the user picked them.
     */
    val selectedIds = linkedSetOf<String>()
    /**
     * Only received rows change background for it. Assigning it does not notify, so the caller has
     * to refresh the affected rows.
     */
    var highlightedId: String? = null

    /**
     * Notice rows use a bare TextView as root, so every findViewById field there is null and only
     * notice is set. Bubble rows leave notice null. All fields are nullable, and every use goes
     * through safe calls.
     */
    class MessageViewHolder(itemView: View, val viewType: Int) : RecyclerView.ViewHolder(itemView) {
        val notice: TextView? = if (viewType == TYPE_NOTICE) itemView as TextView else null
        val tvTime: TextView? = itemView.findViewById(R.id.tvTime)
        val cbMultiSelect: CheckBox? = itemView.findViewById(R.id.cbMultiSelect)
        val avatarImage: ImageView? = itemView.findViewById(R.id.avatarImage)
        val tvSenderName: TextView? = itemView.findViewById(R.id.tvSenderName)
        val bubbleLayout: LinearLayout? = itemView.findViewById(R.id.bubbleLayout)
        val tvMessage: TextView? = itemView.findViewById(R.id.tvMessage)
        val mediaContainer: FrameLayout? = itemView.findViewById(R.id.mediaContainer)
        val ivMessageImage: ImageView? = itemView.findViewById(R.id.ivMessageImage)
        val videoPlayContainer: View? = itemView.findViewById(R.id.videoPlayContainer)
        val tvVideoDuration: TextView? = itemView.findViewById(R.id.tvVideoDuration)
        val tvVideoSize: TextView? = itemView.findViewById(R.id.tvVideoSize)
        val mediaStatusOverlay: View? = itemView.findViewById(R.id.mediaStatusOverlay)
        val tvMediaStatus: TextView? = itemView.findViewById(R.id.tvMediaStatus)
        val uploadProgressOverlay: View? = itemView.findViewById(R.id.uploadProgressOverlay)
        val uploadProgressContainer: LinearLayout? = itemView.findViewById(R.id.uploadProgressContainer)
        val uploadProgressBar: ProgressBar? = itemView.findViewById(R.id.uploadProgressBar)
        val tvUploadProgress: TextView? = itemView.findViewById(R.id.tvUploadProgress)
        val audioContainer: View? = itemView.findViewById(R.id.audioContainer)
        val btnPlayPause: ImageButton? = itemView.findViewById(R.id.btnPlayPause)
        val progressBarAudio: ProgressBar? = itemView.findViewById(R.id.progressBarAudio)
        val tvAudioCurrentTime: TextView? = itemView.findViewById(R.id.tvAudioCurrentTime)
        val tvAudioDuration: TextView? = itemView.findViewById(R.id.tvAudioDuration)
        val audioUnreadDot: View? = itemView.findViewById(R.id.audioUnreadDot)
        val emojiContainer: View? = itemView.findViewById(R.id.emojiContainer)
        val ivEmojiImage: ImageView? = itemView.findViewById(R.id.ivEmojiImage)
        val cardContainer: View? = itemView.findViewById(R.id.cardContainer)
        val ivCardAvatar: ImageView? = itemView.findViewById(R.id.ivCardAvatar)
        val tvCardNickname: TextView? = itemView.findViewById(R.id.tvCardNickname)
        val tvStatus: TextView? = itemView.findViewById(R.id.tvStatus)
        /** Quote block, translation and voice-to-text rows added under the bubble for this bind. */
        val extras = mutableListOf<View>()
        /** The message this holder shows now; a voice's listeners update the holder only while it shows that voice. */
        var boundMessageId: String? = null

        /**
         * progress is a fraction from 0 to 1, scaled to 0..100 and clamped. The duration label is
         * only replaced when total is positive, so the bound duration stays until the player
         * reports one.
         */
        fun updateProgress(progress: Float, current: Long, total: Long, isPlaying: Boolean) {
            progressBarAudio?.progress = (progress * 100).toInt().coerceIn(0, 100)
            tvAudioCurrentTime?.text = AudioPlayerManager.getInstance().formatTime(current)
            if (total > 0) tvAudioDuration?.text = AudioPlayerManager.getInstance().formatTime(total)
            btnPlayPause?.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play_arrow)
        }
    }

    override fun getItemCount(): Int = messages.size

    /**
     * Non-basic types and system messages become notices; otherwise the sender decides between
     * sent and received.
     */
    override fun getItemViewType(position: Int): Int {
        val m = messages[position]
        return when {
            !isBasicMessageType(m.contentType) || isSystemMessage(m) -> TYPE_NOTICE
            m.sendID == currentUserID -> TYPE_SENT
            else -> TYPE_RECEIVED
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = when (viewType) {
            TYPE_SENT -> inflater.inflate(R.layout.item_message_sent, parent, false)
            TYPE_RECEIVED -> inflater.inflate(R.layout.item_message_received, parent, false)
            else -> TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                gravity = Gravity.CENTER
                // Padding values are raw pixels.
                setPadding(48, 16, 48, 16)
                setTextColor(Color.GRAY)
                textSize = 12f
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
        return MessageViewHolder(view, viewType)
    }

    /**
     * Notice rows only get their text. Bubble rows are reset before binding because holders are
     * recycled: extras from the previous message are detached, content views hidden and compound
     * drawables cleared. Only then does bindContent show the right view. The translation and
     * voice-to-text rows are added afterwards, so they land after the content's own extras.
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        holder.notice?.let {
            it.text = noticeText(message)
            return
        }
        // An empty string stands in for a missing clientMsgID. The same value keys selection,
        // highlight, translations and player listeners.
        val id = message.clientMsgID ?: ""
        holder.boundMessageId = id
        val previous = messages.getOrNull(position - 1)
        holder.tvTime?.apply {
            // The time shows on the first row and whenever more than five minutes passed since the
            // previous message. 10:00 followed by 10:06 shows it; 10:00 followed by 10:04 does
            // not.
            visibility = if (previous == null || message.sendTime - previous.sendTime > 5 * 60_000L) View.VISIBLE else View.GONE
            // Falls back to createTime when sendTime is zero or negative.
            text = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(message.sendTime.takeIf { it > 0 } ?: message.createTime))
        }
        holder.avatarImage?.apply {
            load(message.senderFaceUrl?.takeIf { it.isNotBlank() } ?: R.drawable.ic_default_avatar) {
                placeholder(R.drawable.bg_avatar_placeholder); error(R.drawable.ic_default_avatar)
                transformations(CircleCropTransformation())
            }
            setOnClickListener { activity.onAvatarClick(message) }
        }
        holder.tvSenderName?.apply {
            // The sender name is shown only when sessionType is 3. The FriendUtils remark name
            // wins over senderNickname, which wins over the raw sendID.
            visibility = if (message.sessionType == 3) View.VISIBLE else View.GONE
            text = FriendUtils.getRemarkName(message.sendID ?: "") ?: message.senderNickname ?: message.sendID
        }
        holder.cbMultiSelect?.apply {
            visibility = if (multiSelectMode && isSelectableMessageType(message.contentType)) View.VISIBLE else View.GONE
            // The old listener is removed before isChecked is restored; otherwise restoring a
            // recycled row's state would fire the previous message's listener and change its
            // selection.
            setOnCheckedChangeListener(null)
            isChecked = id in selectedIds
            setOnCheckedChangeListener { _, checked -> if (checked) selectedIds.add(id) else selectedIds.remove(id) }
        }
        holder.bubbleLayout?.setBackgroundResource(
            when {
                // Highlight applies only to received rows; a highlighted sent message keeps the
                // normal sent background.
                id == highlightedId && holder.viewType == TYPE_RECEIVED -> R.drawable.bg_message_received_highlight
                holder.viewType == TYPE_SENT -> R.drawable.bg_message_sent
                else -> R.drawable.bg_message_received
            }
        )
        holder.extras.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        holder.extras.clear()
        listOf(holder.tvMessage, holder.mediaContainer, holder.audioContainer, holder.emojiContainer, holder.cardContainer)
            .forEach { it?.visibility = View.GONE }
        holder.tvMessage?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        val click: (() -> Unit)? = bindContent(holder, message, id)
        val longPress = View.OnLongClickListener { activity.showMessageMenu(message, it); true }
        // In multi-select mode a tap toggles selection instead of running the content action. add
        // returns false when the ID is already present, and then it is removed. Non-selectable
        // types ignore the tap.
        val tap = View.OnClickListener {
            if (multiSelectMode) {
                if (isSelectableMessageType(message.contentType)) {
                    if (!selectedIds.add(id)) selectedIds.remove(id)
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
            } else click?.invoke()
        }
        // The same handlers go on the bubble and each content view, so the whole bubble responds
        // wherever the touch lands. The audio container is not in this list; bindAudio gives it
        // only a long-press handler.
        listOf(holder.bubbleLayout, holder.tvMessage, holder.mediaContainer, holder.emojiContainer, holder.cardContainer).forEach {
            it?.setOnLongClickListener(longPress)
            it?.setOnClickListener(tap)
        }
        // Translation and voice-to-text results live on the activity, keyed by clientMsgID. They
        // are added through addExtra so the next bind removes them.
        activity.translationInlineResults[id]?.let { text ->
            val row = ItemTranslationResultBinding.inflate(LayoutInflater.from(holder.itemView.context), holder.bubbleLayout, false)
            row.tvTranslationResult.text = text
            row.tvTranslationViewAll.setOnClickListener { activity.openTextReader(text, "翻译", message) }
            addExtra(holder, row.root)
        }
        activity.audioTextResults[id]?.let { text ->
            val row = ItemAudioToTextResultBinding.inflate(LayoutInflater.from(holder.itemView.context), holder.bubbleLayout, false)
            row.tvAudioTextResult.text = text
            row.tvAudioViewAll.setOnClickListener { activity.openTextReader(text, "语音转文字", message) }
            addExtra(holder, row.root)
        }
        // Visible for status 1, labelled as sending, and status 3, labelled as failed; hidden for
        // any other status.
        holder.tvStatus?.apply {
            visibility = if (message.status == 1 || message.status == 3) View.VISIBLE else View.GONE
            text = if (message.status == 3) "发送失败" else "发送中"
        }
    }

    /**
     * Every view added to the bubble must go through here so it is tracked in extras and detached
     * on the next bind. An index of -1 appends at the end.
     */
    private fun addExtra(holder: MessageViewHolder, view: View, index: Int = -1) {
        val bubble = holder.bubbleLayout ?: return
        if (index >= 0) bubble.addView(view, index) else bubble.addView(view)
        holder.extras.add(view)
    }

    /** Fills the bubble for the message's type and returns what a tap on it does. */
    private fun bindContent(holder: MessageViewHolder, message: Message, id: String): (() -> Unit)? {
        val text = holder.tvMessage
        fun showText(value: CharSequence) {
            text?.visibility = View.VISIBLE
            text?.text = value
        }
        // Plain text, at-text, quote, location and emoji types reach the final return null, so a
        // tap on them does nothing beyond the shared long-press menu. Media, file, merge, card and
        // some custom payloads return their own action.
        when (message.contentType) {
            101 -> showText(message.textElem?.content.orEmpty())
            106 -> {
                showText(message.atTextElem?.text.orEmpty())
                message.atTextElem?.quoteMessage?.let { bindQuote(holder, it) }
            }
            114 -> {
                showText(message.quoteElem?.text.orEmpty())
                message.quoteElem?.quoteMessage?.let { bindQuote(holder, it) }
            }
            102, 104 -> return bindMedia(holder, message, id)
            103 -> {
                bindAudio(holder, message, id)
                return null
            }
            105 -> {
                showText(parseStandardFileLabel(message))
                text?.setCompoundDrawablesRelativeWithIntrinsicBounds(getFileIconRes(message.fileElem?.fileName, null), 0, 0, 0)
                return { activity.handleFileDownload(message) }
            }
            107 -> {
                val merge = message.mergeElem
                // The title, defaulting to the chat-history label, is followed by at most four
                // abstract lines, one per line.
                showText((listOf(merge?.title ?: "聊天记录") + merge?.abstractList.orEmpty().take(4)).joinToString("\n"))
                return { activity.openMerger(message) }
            }
            108 -> {
                holder.cardContainer?.visibility = View.VISIBLE
                holder.tvCardNickname?.text = message.cardElem?.nickname ?: message.cardElem?.userID
                holder.ivCardAvatar?.load(message.cardElem?.faceURL?.takeIf { it.isNotBlank() } ?: R.drawable.ic_default_avatar) {
                    transformations(CircleCropTransformation())
                }
                return { activity.openCard(message) }
            }
            109 -> showText("[位置]")
            // Custom messages are tried in order: call record, custom file, then the generic
            // label. A call record is tappable only when sessionType is 1 and the peer ID is
            // known; the peer is recvID for one's own messages and sendID otherwise.
            110 -> {
                parseCallMessage(message)?.let { call ->
                    showText("📞 ${call.description}")
                    val peer = if (message.sendID == currentUserID) message.recvID else message.sendID
                    // callType "视频通话" selects "video"; any other value selects "audio".
                    return if (message.sessionType == 1 && !peer.isNullOrBlank()) com.example.dkchat.PerformCallBackAction(activity, peer, if (call.callType == "视频通话") "video" else "audio") else null
                }
                parseCustomFile(message)?.let { file ->
                    showText(if (file.fileSize.isBlank()) "文件: ${file.fileName}" else "文件: ${file.fileName}\n文件大小: ${file.fileSize}")
                    text?.setCompoundDrawablesRelativeWithIntrinsicBounds(getFileIconRes(file.fileName, file.fileType), 0, 0, 0)
                    return { activity.handleFileDownload(message) }
                }
                showText(parseCustomFileLabel(message))
            }
            115 -> {
                holder.emojiContainer?.visibility = View.VISIBLE
                holder.ivEmojiImage?.load(sanitizeUrl(message.faceElem?.data)) {
                    placeholder(R.drawable.ic_emoji_placeholder); error(R.drawable.ic_emoji_error)
                }
            }
            else -> showText("[APP版本过低, 无法显示]")
        }
        return null
    }

    /**
     * Shows the quoted message under the bubble as sender nickname plus the activity's summary.
     * The thumbnail is the picture snapshot URL, then the local picture path, then the video
     * snapshot URL. The play badge marks quoted videos (type 104). A tap passes the quoted
     * clientMsgID to activity.locateMessage.
     */
    private fun bindQuote(holder: MessageViewHolder, quoted: Message) {
        val row = ItemQuoteMessageBinding.inflate(LayoutInflater.from(holder.itemView.context), holder.bubbleLayout, false)
        row.tvQuoteMessage.text = "${quoted.senderNickname ?: ""}: ${activity.summaryOf(quoted)}"
        val thumb = quoted.pictureElem?.snapshotPicture?.url ?: quoted.pictureElem?.sourcePath ?: quoted.videoElem?.snapshotUrl
        row.quoteThumbContainer.visibility = if (thumb.isNullOrBlank()) View.GONE else View.VISIBLE
        row.ivQuotePlay.visibility = if (quoted.contentType == 104) View.VISIBLE else View.GONE
        if (!thumb.isNullOrBlank()) row.ivQuoteThumb.load(thumb)
        row.root.setOnClickListener { activity.locateMessage(quoted.clientMsgID ?: "") }
        addExtra(holder, row.root)
    }

    /**
     * Images use the adapter-held local path, the message's sourcePath, the snapshot URL, then the
     * original picture URL. Videos use the local path, the snapshot file, then the snapshot URL.
     * Local paths count only while the file exists.
     */
    private fun bindMedia(holder: MessageViewHolder, message: Message, id: String): () -> Unit {
        holder.mediaContainer?.visibility = View.VISIBLE
        val isVideo = message.contentType == 104
        val local = localMediaPaths[id]?.takeIf { it.isNotBlank() && File(it).exists() }
        val source = if (isVideo) {
            local ?: message.videoElem?.snapshotPath?.takeIf { File(it).exists() } ?: message.videoElem?.snapshotUrl
        } else {
            local ?: message.pictureElem?.sourcePath?.takeIf { File(it).exists() }
                ?: message.pictureElem?.snapshotPicture?.url ?: message.pictureElem?.sourcePicture?.url
        }
        // Values starting with "/" are loaded as files; anything else is loaded as a sanitised
        // URL.
        holder.ivMessageImage?.load(source?.let { if (it.startsWith("/")) File(it) else sanitizeUrl(it) }) {
            placeholder(R.drawable.bg_media_placeholder); error(R.drawable.ic_image_placeholder)
        }
        holder.videoPlayContainer?.visibility = if (isVideo) View.VISIBLE else View.GONE
        holder.tvVideoDuration?.visibility = if (isVideo) View.VISIBLE else View.GONE
        holder.tvVideoSize?.visibility = if (isVideo) View.VISIBLE else View.GONE
        if (isVideo) {
            val seconds = message.videoElem?.duration ?: 0L
            // Duration is treated as seconds and shown as mm:ss, so 125 gives "02:05". A duration
            // of 100 minutes or more shows three minute digits.
            holder.tvVideoDuration?.text = String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
            holder.tvVideoSize?.text = formatFileSizeMBFromBytes(message.videoElem?.videoSize ?: 0L)
        }
        // The failure overlay follows status 3. Its text never changes, so it is set on every
        // bind.
        holder.mediaStatusOverlay?.visibility = if (message.status == 3) View.VISIBLE else View.GONE
        holder.tvMediaStatus?.text = "发送失败"
        val progress = uploadProgress[id]
        // The upload overlay needs status 1 and a recorded value below 100. A sending message with
        // no progress entry shows no overlay.
        val uploading = message.status == 1 && progress != null && progress < 100
        holder.uploadProgressOverlay?.visibility = if (uploading) View.VISIBLE else View.GONE
        holder.uploadProgressContainer?.visibility = if (uploading) View.VISIBLE else View.GONE
        holder.uploadProgressBar?.progress = progress ?: 0
        holder.tvUploadProgress?.text = "${progress ?: 0}%"
        // Videos return MessageVideoPlayAction as their tap action; pictures open the activity's
        // media viewer.
        return if (isVideo) MessageVideoPlayAction(message, activity) else ({ activity.openMediaViewer(message) })
    }

    /**
     * The SDK duration is multiplied by 1000 for the player. The row starts at zero progress and
     * shows pause only when the shared player reports this ID as current and PLAYING.
     */
    private fun bindAudio(holder: MessageViewHolder, message: Message, id: String) {
        holder.audioContainer?.visibility = View.VISIBLE
        val durationMs = (message.soundElem?.duration ?: 0L) * 1000L
        val player = AudioPlayerManager.getInstance()
        val info = player.getAudioInfo(id)
        val playing = player.getCurrentPlayingMessageId() == id && info?.playState == AudioPlayerManager.PlayState.PLAYING
        holder.updateProgress(0f, 0L, durationMs, playing)
        holder.audioUnreadDot?.visibility = if (message.sendID != currentUserID && !isVoicePlayed(message)) View.VISIBLE else View.GONE
        // Listeners are registered on the shared player for this ID on every bind. The state
        // listener also checks boundMessageId, so a holder recycled for another message ignores
        // updates for the voice it no longer shows.
        player.setOnProgressUpdateListener(id, AudioProgressListener(id, holder))
        player.setOnPlayStateChangedListener(id) { listenerId, state, current, total ->
            if (listenerId == id && holder.boundMessageId == id) holder.updateProgress(if (total > 0) current.toFloat() / total else 0f, current, total, state == AudioPlayerManager.PlayState.PLAYING)
        }
        holder.btnPlayPause?.setOnClickListener {
            // Plays the local soundPath when that file exists, otherwise the sanitised remote URL.
            // With neither, the tap does nothing.
            val url = message.soundElem?.soundPath?.takeIf { File(it).exists() } ?: sanitizeUrl(message.soundElem?.sourceUrl)
            if (url.isNullOrBlank()) return@setOnClickListener
            player.playOrPause(holder.itemView.context, id, url, durationMs)
            // The unread dot of a received voice is cleared on its first tap, right after
            // playOrPause is called.
            if (message.sendID != currentUserID && !isVoicePlayed(message)) {
                markVoicePlayed(message)
                holder.audioUnreadDot?.visibility = View.GONE
            }
        }
        holder.audioContainer?.setOnLongClickListener { activity.showMessageMenu(message, it); true }
    }

    /**
     * Combines conversation ID and clientMsgID, e.g. "conv1|abc". Without a conversation ID, the
     * key starts with "|".
     */
    private fun voiceKey(message: Message) = "${activity.conversationId ?: ""}|${message.clientMsgID}"

    /**
     * A voice counts as played if either the preference flag is set or localEx as a string
     * contains "playVoiceState":true. The string check only matches that exact form without
     * spaces.
     */
    private fun isVoicePlayed(message: Message): Boolean =
        activity.getSharedPreferences("voice_played_store", Context.MODE_PRIVATE).getBoolean(voiceKey(message), false) ||
            (message.localEx as? String)?.contains("\"playVoiceState\":true") == true

    /**
     * Records the played state in two places. The preference is written at once. Then localEx is
     * merged into its existing JSON, or a fresh object if it does not parse, and stored on the
     * message before being handed to the SDK. Without a conversation or client ID, only the
     * preference is written.
     */
    private fun markVoicePlayed(message: Message) {
        activity.getSharedPreferences("voice_played_store", Context.MODE_PRIVATE).edit().putBoolean(voiceKey(message), true).apply()
        val convId = activity.conversationId ?: return
        val clientId = message.clientMsgID ?: return
        val ex = try { JSONObject((message.localEx as? String).orEmpty().ifBlank { "{}" }) } catch (e: Exception) { JSONObject() }
        val merged = ex.put("playVoiceState", true).toString()
        message.localEx = merged
        OpenIMInitializer.setMessageLocalEx(VoicePlayedCallback(convId, clientId), convId, clientId, merged)
    }

    /**
     * Recall notices offer re-editing only within five minutes of sendTime, and the callback hands
     * just the original content to the activity. System messages show the content field of the
     * custom data JSON, or the raw data when that field is missing or the data does not parse.
     */
    private fun noticeText(message: Message): CharSequence = when {
        message.contentType == 2101 -> buildRevokeText(message, currentUserID, { _, content -> activity.reEditRevoked(content) },
            System.currentTimeMillis() - message.sendTime < 5 * 60_000L)
        isFriendNotificationMessage(message.contentType) -> buildFriendNotificationText(message)
        isGroupNotificationMessage(message.contentType) -> buildGroupNotificationText(message)
        isSystemMessage(message) -> try {
            JSONObject(message.customElem?.data ?: "").optString("content", message.customElem?.data ?: "")
        } catch (e: Exception) {
            message.customElem?.data ?: ""
        }
        else -> "[APP版本过低, 无法显示]"
    }

    /** Downloads (or opens, when already on the device) the file of a file message, progress shown on its row. */
    fun downloadFile(message: Message, holder: MessageViewHolder?) {
        // The custom payload wins over fileElem for both name and URL. Without either name, the
        // file is called "file".
        val custom = parseCustomFile(message)
        val name = custom?.fileName ?: message.fileElem?.fileName ?: "file"
        val url = sanitizeUrl(custom?.fileUrl ?: message.fileElem?.sourceUrl).orEmpty()
        // A copy already on the device is opened instead of downloaded: first fileElem.filePath,
        // then a same-named file left in the app's Downloads subfolder by an earlier download.
        val local = message.fileElem?.filePath?.let { File(it) }?.takeIf { it.exists() }
            ?: File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DKChat/$name").takeIf { it.exists() }
        if (local != null) {
            openFileWithChooser(activity, local, name, custom?.fileType)
            return
        }
        if (url.isBlank()) {
            ToastUtils.showToast(activity, "文件地址无效")
            return
        }
        // file: URLs point at local content and are opened directly, without permission checks.
        if (url.startsWith("file:")) {
            openFileWithUri(activity, Uri.parse(url), name, custom?.fileType)
            return
        }
        // Without permission, the request is made and this tap ends; the user has to tap again
        // after granting.
        if (!hasStoragePermission(activity)) {
            requestStoragePermission(activity)
            return
        }
        // APKs skip the confirm dialog. Without install permission, the user is sent to settings.
        // Otherwise the install flow runs, and if it cannot enqueue, a plain download into
        // Downloads follows.
        if (isApkFile(name, url)) {
            if (!hasInstallPermission(activity)) promptInstallUnknownSources(activity)
            else if (!tryDownloadAndInstallApk(activity, url, name)) startDownloadToPublicDownloads(activity, url, name)
            return
        }
        // The size comes from the custom payload, already formatted and possibly empty, or from a
        // positive fileElem byte count.
        val size = custom?.fileSize ?: message.fileElem?.fileSize?.takeIf { it > 0 }?.let { formatFileSizeHumanFromBytes(it) }
        // The row's upload-progress views double as download progress for this file.
        showDownloadConfirmDialog(activity, name, size) {
            startDownloadWithProgress(activity, url, name, holder?.uploadProgressContainer, holder?.uploadProgressBar, holder?.tvUploadProgress)
        }
    }

    /** Saves a picture or video message to Downloads/DKChat. */
    fun downloadMedia(message: Message) {
        // Picks the full video URL or the original picture URL. A missing or file: URL falls back
        // to copying the local file into the app's Downloads subfolder, overwriting a same-named
        // file, without DownloadManager or the permission check.
        val url = sanitizeUrl(if (message.contentType == 104) message.videoElem?.videoUrl else message.pictureElem?.sourcePicture?.url)
        if (url.isNullOrBlank() || url.startsWith("file:")) {
            val path = if (message.contentType == 104) message.videoElem?.videoPath else message.pictureElem?.sourcePath
            if (path.isNullOrBlank() || !File(path).exists()) {
                ToastUtils.showToast(activity, "下载失败：地址无效")
                return
            }
            try {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DKChat").apply { mkdirs() }
                File(path).copyTo(File(dir, File(path).name), overwrite = true)
                ToastUtils.showToast(activity, "已保存到 Download/DKChat")
            } catch (e: Exception) {
                ToastUtils.showToast(activity, "下载失败：${e.message}")
            }
            return
        }
        if (!hasStoragePermission(activity)) {
            requestStoragePermission(activity)
            return
        }
        // The name is the URL's last path segment, or a timestamped name when the URL has none.
        // downloadSubPath later strips any remaining path parts.
        val name = Uri.parse(url).lastPathSegment ?: "media_${System.currentTimeMillis()}"
        startDownloadToPublicDownloads(activity, url, name)
    }

    /**
     * With duplicate IDs, only the first matching message is found and updated.
     */
    fun getMessageByClientId(id: String): Message? = messages.firstOrNull { it.clientMsgID == id }

    /**
     * Does nothing when no message carries the ID.
     */
    private fun notifyMessage(id: String) {
        val index = messages.indexOfFirst { it.clientMsgID == id }
        if (index >= 0) notifyItemChanged(index)
    }

    fun updateMessageAvatar(id: String, faceURL: String) {
        getMessageByClientId(id)?.senderFaceUrl = faceURL
        notifyMessage(id)
    }

    /**
     * Status 3 is what the bubble's status label and the media overlay show as failed.
     */
    fun markMessageFailed(id: String) = updateMessageStatus(id, 3)

    fun updateMessageStatus(id: String, status: Int) {
        getMessageByClientId(id)?.status = status
        notifyMessage(id)
    }

    /**
     * Swaps in the new message at the old ID's position. When the new message carries a different
     * clientMsgID, the local media path and upload progress are moved to it. Does nothing if the
     * old ID is not in the list.
     */
    fun replaceMessageByClientId(id: String, msg: Message) {
        val index = messages.indexOfFirst { it.clientMsgID == id }
        if (index < 0) return
        msg.clientMsgID?.let { newId -> if (newId != id) moveKeys(id, newId) }
        messages[index] = msg
        notifyItemChanged(index)
    }

    fun setLocalMediaPath(id: String, path: String) {
        localMediaPaths[id] = path
        notifyMessage(id)
    }

    /**
     * Ignores unchanged and empty new IDs. The notify uses newId because the message now carries
     * it. The maps are re-keyed even when no message had oldId.
     */
    fun updateMessageClientId(oldId: String, newId: String) {
        if (oldId == newId || newId.isEmpty()) return
        getMessageByClientId(oldId)?.clientMsgID = newId
        moveKeys(oldId, newId)
        notifyMessage(newId)
    }

    /**
     * Moves an entry only when one exists under oldId; any entry already under newId is
     * overwritten.
     */
    private fun moveKeys(oldId: String, newId: String) {
        localMediaPaths.remove(oldId)?.let { localMediaPaths[newId] = it }
        uploadProgress.remove(oldId)?.let { uploadProgress[newId] = it }
    }

    /**
     * Stores the value as given and rebinds the row each call.
     */
    fun updateUploadProgress(id: String, percent: Int) {
        uploadProgress[id] = percent
        notifyMessage(id)
    }

    /**
     * Row kinds returned by getItemViewType. TYPE_NOTICE also tells the holder that its root view
     * is the notice TextView.
     */
    companion object {
        const val TYPE_SENT = 0
        const val TYPE_RECEIVED = 1
        const val TYPE_NOTICE = 2
    }
}
