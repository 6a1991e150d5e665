package com.example.dkchat

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConversationSettingsActivity : AppCompatActivity() {

    private var conversationId: String? = null
    private var peerUserID: String = ""
    var groupID: String = ""
        private set
    /**
     * A value of 3 marks a group conversation everywhere in this class. Any other value makes
     * peerUserID the source ID instead of groupID.
     */
    private var conversationType: Int = 0
    private var conversationTitle: String? = null

    private val TAG = "ConversationSettingsActivity"

    private var isInGroup: Boolean = false

    private var groupInfo: GroupInfo? = null
    private var currentUserID: String? = null

    // Set while switches are updated from code so their listeners ignore the change
    private var initializingMute: Boolean = false
    private var initializingPin: Boolean = false
    private var initializingGroupMute: Boolean = false

    private suspend fun composeGroupAvatar(memberIds: List<String>): File? {
        return OpenIMInitializer.composeGroupAvatar(this, memberIds)
    }

    private fun setupCommonSettings() {
        // Without a conversation ID, none of the switches or containers below get listeners, and
        // their initial state is left as the layout defines it.
        val cid = conversationId ?: return

        val switchMute = findViewById<Switch>(R.id.switchMute)
        val switchPin = findViewById<Switch>(R.id.switchPin)
        val containerChatBackground = findViewById<View>(R.id.containerChatBackground)
        val imageChatBackgroundThumb = findViewById<ImageView>(R.id.imageChatBackgroundThumb)
        val imageChatBackgroundArrow = findViewById<ImageView>(R.id.imageChatBackgroundArrow)
        val containerGroupMute = findViewById<View>(R.id.containerGroupMute)
        val switchGroupMute = findViewById<Switch>(R.id.switchGroupMute)
        val containerApplyMemberFriend = findViewById<View>(R.id.containerApplyMemberFriend)
        val switchApplyMemberFriend = findViewById<Switch>(R.id.switchApplyMemberFriend)
        val containerReportGroup = findViewById<View>(R.id.containerReportGroup)
        val containerSaveToContacts = findViewById<View>(R.id.containerSaveToContacts)

        // Both switches stay disabled until the conversation fetch answers. If sourceID is empty,
        // no fetch is made, so they stay disabled.
        switchMute.isEnabled = false
        switchPin.isEnabled = false
        containerGroupMute.visibility = View.GONE
        containerApplyMemberFriend.visibility = View.GONE

        // Group conversations are addressed by group ID, others by the peer's user ID
        val sourceID = if (conversationType == 3) groupID else peerUserID
        if (sourceID.isEmpty()) {
            FileLogger.w(TAG, "初始化会话设置缺少 sourceID，sessionType=$conversationType, cid=$cid")
        } else {
            OpenIMInitializer.getConversation(object : OnBase<ConversationInfo> {
                override fun onError(code: Int, error: String?) {
                    runOnUiThread {
                        FileLogger.e(TAG, "获取会话信息失败: code=$code, error=$error")
                        // On a failed fetch, the switches are enabled again with their layout
                        // defaults as the starting state.
                        switchMute.isEnabled = true
                        switchPin.isEnabled = true
                    }
                }

                override fun onSuccess(info: ConversationInfo?) {
                    runOnUiThread {
                        // Both 1 and 2 show as muted, but the listener only ever writes 2 or 0. So
                        // a conversation stored with 1 shows as on, and switching it off and on
                        // again stores 2.
                        val recvMsgOpt = info?.recvMsgOpt ?: 0
                        // The guard stops the listener from treating this programmatic change as a
                        // user toggle and writing it straight back to the server.
                        initializingMute = true
                        switchMute.isChecked = (recvMsgOpt == 1 || recvMsgOpt == 2)
                        initializingMute = false

                        val isPinned = info?.isPinned ?: false
                        initializingPin = true
                        switchPin.isChecked = isPinned
                        initializingPin = false

                        // The ex string carries the background entry, so the thumbnail is rebuilt
                        // from the same fetch.
                        updateBackgroundThumbnail(info?.ex, imageChatBackgroundThumb, imageChatBackgroundArrow)
                        switchMute.isEnabled = true
                        switchPin.isEnabled = true
                    }
                }
            }, conversationType, sourceID)
        }

        // This listener and the pin listener use the sourceID computed when setup ran, not at
        // toggle time.
        switchMute.setOnCheckedChangeListener { _, isChecked ->
            if (initializingMute) return@setOnCheckedChangeListener
            // Disabled until the callback answers, so a second toggle can't start another write
            // while one is in flight.
            switchMute.isEnabled = false
            val opt = if (isChecked) 2 else 0
            OpenIMInitializer.setConversationRecvOpt(cid, opt, conversationType, sourceID) { success ->
                runOnUiThread {
                    if (success) {
                        ToastUtils.showToast(this@ConversationSettingsActivity, "已设置消息免打扰")
                    } else {
                        // The switch is reverted under the guard so that undoing the failed change
                        // doesn't trigger another write.
                        initializingMute = true
                        switchMute.isChecked = !isChecked
                        initializingMute = false
                        ToastUtils.showToast(this@ConversationSettingsActivity, "设置免打扰失败")
                    }
                    switchMute.isEnabled = true
                }
            }
        }

        // Same pattern as the mute switch: disable, write, and on failure revert under
        // initializingPin.
        switchPin.setOnCheckedChangeListener { _, isChecked ->
            if (initializingPin) return@setOnCheckedChangeListener
            switchPin.isEnabled = false
            OpenIMInitializer.setConversationPinned(cid, isChecked, conversationType, sourceID) { success ->
                runOnUiThread {
                    if (success) {
                        ToastUtils.showToast(this@ConversationSettingsActivity, if (isChecked) "已置顶会话" else "已取消置顶")
                    } else {
                        initializingPin = true
                        switchPin.isChecked = !isChecked
                        initializingPin = false
                        ToastUtils.showToast(this@ConversationSettingsActivity, "置顶设置失败")
                    }
                    switchPin.isEnabled = true
                }
            }
        }

        // Same confirm-then-clear flow as actionClear. On success the result is set to RESULT_OK
        // before finishing, so the caller sees the change.
        findViewById<View>(R.id.containerClearHistory).setOnClickListener {
            val title = conversationTitle ?: "该聊天"
            AlertDialog.Builder(this)
                .setTitle("清空消息")
                .setMessage("确定要清空与\"$title\"的所有聊天消息吗？此操作不可恢复！")
                .setPositiveButton("确定清空") { _, _ ->
                    OpenIMInitializer.clearConversationAndDeleteAllMsg(cid, object : OnBase<String?> {
                        override fun onSuccess(data: String?) {
                            runOnUiThread {
                                ToastUtils.showToast(this@ConversationSettingsActivity, "聊天记录已清空")
                                setResult(RESULT_OK)
                                finish()
                            }
                        }
                        override fun onError(code: Int, error: String?) {
                            runOnUiThread {
                                ToastUtils.showToast(this@ConversationSettingsActivity, "清空失败：${error ?: "code=$code"}")
                            }
                        }
                    })
                }
                .setNegativeButton("取消", null)
                .show()
        }

        containerChatBackground.setOnClickListener {
            // Unlike the switches, this handler rereads conversationId and recomputes sourceID on
            // every click instead of using the values from setup.
            val currentConversationId = conversationId
            if (currentConversationId.isNullOrBlank()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "会话ID为空，无法处理背景")
                return@setOnClickListener
            }

            val cidForOps = currentConversationId
            val sourceID = if (conversationType == 3) groupID else peerUserID
            if (sourceID.isBlank()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "源ID为空，无法处理背景")
                return@setOnClickListener
            }

            OpenIMInitializer.getConversation(object : OnBase<ConversationInfo> {
                // If the fetch fails, the picker opens directly and the option to clear an
                // existing background is not offered.
                override fun onError(code: Int, error: String?) {
                    runOnUiThread {
                        FileLogger.w(TAG, "获取会话失败，尝试直接上传背景: $cidForOps")
                        showChatBackgroundDialog(cidForOps)
                    }
                }

                override fun onSuccess(conversation: ConversationInfo?) {
                    runOnUiThread {
                        val ex = conversation?.ex
                        // ex is read as a flat JSON object into a string map. JSON null becomes
                        // "", and other values are stringified, so {"a":5} gives "a" -> "5".
                        // Anything that isn't a JSON object yields an empty map.
                        val mapping = try {
                            if (ex.isNullOrBlank()) mutableMapOf() else JSONObject(ex).let { json ->
                                val result = mutableMapOf<String, String>()
                                val keys = json.keys()
                                while (keys.hasNext()) {
                                    val key = keys.next()
                                    val value = json.opt(key)
                                    result[key] = when (value) {
                                        null -> ""
                                        JSONObject.NULL -> ""
                                        else -> value.toString()
                                    }
                                }
                                result
                            }
                        } catch (e: Exception) {
                            mutableMapOf()
                        }

                        // An empty or whitespace-only entry counts as no background, so the picker
                        // opens without the change/clear prompt.
                        val bg = mapping[BG_BINDING_KEY].orEmpty()
                        if (bg.isNotBlank()) {
                            AlertDialog.Builder(this@ConversationSettingsActivity)
                                .setTitle("聊天背景")
                                .setMessage("已设置背景，是否更换或清除？")
                                .setPositiveButton("更换背景") { _, _ -> showChatBackgroundDialog(cidForOps) }
                                .setNeutralButton("清除背景") { _, _ ->
                                    mapping.remove(BG_BINDING_KEY)
                                    OpenIMInitializer.changeConversationExtension(cidForOps, mapping, object : OnBase<String?> {
                                        override fun onSuccess(data: String?) {
                                            runOnUiThread {
                                                // The thumbnail is refreshed from the remaining
                                                // entries serialized back to JSON, or from "" when
                                                // nothing is left.
                                                updateBackgroundThumbnail(
                                                    mapping.takeIf { it.isNotEmpty() }?.let { JSONObject(it as Map<*, *>).toString() } ?: "",
                                                    findViewById<ImageView>(R.id.imageChatBackgroundThumb),
                                                    findViewById<ImageView>(R.id.imageChatBackgroundArrow)
                                                )
                                                ToastUtils.showToast(this@ConversationSettingsActivity, "已清除聊天背景")
                                                // The result is marked RESULT_OK without finishing,
                                                // so the screen stays open after clearing.
                                                setResult(RESULT_OK)
                                            }
                                        }

                                        override fun onError(code: Int, error: String?) {
                                            runOnUiThread {
                                                ToastUtils.showToast(this@ConversationSettingsActivity, "清除失败：${error ?: "code=$code"}")
                                            }
                                        }
                                    })
                                }
                                .setNegativeButton("取消", null)
                                .show()
                        } else {
                            showChatBackgroundDialog(cidForOps)
                        }
                    }
                }
            }, conversationType, sourceID)
        }

        containerReportGroup.visibility = View.GONE

        // The save-to-contacts row is only visible for groups. The report row was hidden just
        // above for every type.
        if (conversationType == 3) {
            containerSaveToContacts.visibility = View.VISIBLE
        } else {
            containerSaveToContacts.visibility = View.GONE
        }

        containerSaveToContacts.setOnClickListener {
            // The group ID is taken from the loaded groupInfo first, then groupID, and as a last
            // resort the conversation ID.
            val targetGroupId = groupInfo?.groupID ?: groupID.ifEmpty { conversationId.orEmpty() }

            if (targetGroupId.isEmpty()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "群信息未加载，稍后重试")
                return@setOnClickListener
            }

            // This runs on IO, and suspendCoroutine turns the member callback into a suspending
            // call. A failed member fetch resumes with null, which becomes an empty ID list rather
            // than an exception.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val members =
                        suspendCoroutine<MutableList<GroupMembersInfo>?> { cont ->
                            OpenIMInitializer.getGroupMemberByGroupID(
                                object : OnBase<MutableList<GroupMembersInfo>> {
                                    override fun onError(code: Int, error: String?) {
                                        cont.resume(null)
                                    }

                                    override fun onSuccess(data: MutableList<GroupMembersInfo>?) {
                                        cont.resume(data)
                                    }
                                }, targetGroupId, 0, 9)
                        }
                    val memberIds = members?.mapNotNull { it.userID } ?: emptyList()

                    // Only a non-null file shows its path. A null result and any exception both
                    // end in the same "saved to contacts" toast.
                    val composedAvatar = composeGroupAvatar(memberIds)
                    withContext(Dispatchers.Main) {
                        if (composedAvatar != null) {
                            ToastUtils.showToast(this@ConversationSettingsActivity, "已生成群聊头像 ${composedAvatar.absolutePath}")
                        } else {
                            ToastUtils.showToast(this@ConversationSettingsActivity, "已将群聊保存到通讯录")
                        }
                    }
                } catch (e: Exception) {
                    FileLogger.e(TAG, "生成群头像失败: ${e.message}")
                    withContext(Dispatchers.Main) {
                        ToastUtils.showToast(this@ConversationSettingsActivity, "已将群聊保存到通讯录")
                    }
                }
            }
        }

        // The group-mute listener is only attached for a group with a known groupID. This method
        // never sets the switch's starting state; initializingGroupMute only guards the revert in
        // onError.
        if (conversationType == 3 && groupID.isNotEmpty()) {
            switchGroupMute.setOnCheckedChangeListener { _, isChecked ->
                if (initializingGroupMute) return@setOnCheckedChangeListener
                switchGroupMute.isEnabled = false
                OpenIMInitializer.changeGroupMute(object : OnBase<String?> {
                    override fun onSuccess(data: String?) {
                        runOnUiThread {
                            switchGroupMute.isEnabled = true
                            ToastUtils.showToast(this@ConversationSettingsActivity, if (isChecked) "已开启全员禁言" else "已关闭全员禁言")
                        }
                    }
                    override fun onError(code: Int, error: String?) {
                        runOnUiThread {
                            initializingGroupMute = true
                            switchGroupMute.isChecked = !isChecked
                            initializingGroupMute = false
                            switchGroupMute.isEnabled = true
                            ToastUtils.showToast(this@ConversationSettingsActivity, "设置失败：${error ?: "code=$code"}")
                        }
                    }
                }, groupID, isChecked)
            }
        }
    }

    private fun setupBottomActions() {
        val containerRow = findViewById<View>(R.id.bottomActionsRow)
        val actionDismiss = findViewById<TextView>(R.id.actionDismissGroup)
        val actionClear = findViewById<View>(R.id.actionClearHistory)
        val containerClearHistory = findViewById<View>(R.id.containerClearHistory)
        val actionReport = findViewById<View>(R.id.actionReportGroup)
        val actionUserInfo = findViewById<View>(R.id.actionUserInfo)

        // These top-level rows are always hidden here, so clear, quit/dismiss and report are
        // reachable only from the bottom action row.
        containerClearHistory?.visibility = View.GONE
        findViewById<View>(R.id.containerDismissGroup)?.visibility = View.GONE
        findViewById<View>(R.id.containerQuitGroup)?.visibility = View.GONE
        findViewById<View>(R.id.containerReportGroup)?.visibility = View.GONE

        val ownerId = groupInfo?.ownerUserID
        // Ownership needs a non-empty owner ID equal to currentUserID. A null groupInfo or a null
        // currentUserID therefore counts as not owner, which gives the "退出" path.
        val isOwner = !ownerId.isNullOrEmpty() && ownerId == currentUserID

        // For a group the user has left, only clearing history remains. Non-group conversations
        // get clear history and user info.
        if (conversationType == 3) {
            if (isInGroup) {
                actionClear.visibility = View.VISIBLE
                actionReport.visibility = View.VISIBLE
                actionDismiss.visibility = View.VISIBLE
                actionDismiss.text = if (isOwner) "解散" else "退出"
                actionUserInfo.visibility = View.GONE
            } else {
                actionClear.visibility = View.VISIBLE
                actionReport.visibility = View.GONE
                actionDismiss.visibility = View.GONE
                actionUserInfo.visibility = View.GONE
            }
        } else {
            actionClear.visibility = View.VISIBLE
            actionReport.visibility = View.GONE
            actionDismiss.visibility = View.GONE
            actionUserInfo.visibility = View.VISIBLE
        }

        // The row is hidden only when all four actions are hidden. Every branch above makes
        // actionClear visible, so the row ends up visible.
        containerRow.visibility = if (actionClear.visibility == View.VISIBLE || actionReport.visibility == View.VISIBLE || actionDismiss.visibility == View.VISIBLE || actionUserInfo.visibility == View.VISIBLE) View.VISIBLE else View.GONE

        // The conversation ID is captured once, so the clear action below uses the value from when
        // this method ran. A null ID becomes "".
        val cidForOps = conversationId.orEmpty()
        val sourceID = if (conversationType == 3) groupID else peerUserID

        actionClear.setOnClickListener {
            val title = conversationTitle ?: "该聊天"
            AlertDialog.Builder(this)
                .setTitle("清空消息")
                .setMessage("确定要清空与\"$title\"的所有聊天消息吗？此操作不可恢复！")
                .setPositiveButton("确定清空") { _, _ ->
                    OpenIMInitializer.clearConversationAndDeleteAllMsg(cidForOps, object : OnBase<String?> {
                        override fun onSuccess(data: String?) {
                            runOnUiThread {
                                ToastUtils.showToast(this@ConversationSettingsActivity, "聊天记录已清空")
                                setResult(RESULT_OK)
                                finish()
                            }
                        }
                        override fun onError(code: Int, error: String?) {
                            runOnUiThread {
                                ToastUtils.showToast(this@ConversationSettingsActivity, "清空失败：${error ?: "code=$code"}")
                            }
                        }
                    })
                }
                .setNegativeButton("取消", null)
                .show()
        }

        actionReport.setOnClickListener {
            // Same fallback chain as save-to-contacts: groupInfo, then groupID, then the
            // conversation ID. The name falls back the same way down to the ID itself.
            val targetGroupId = groupInfo?.groupID ?: groupID.ifEmpty { conversationId.orEmpty() }

            if (targetGroupId.isEmpty()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "群信息未加载，稍后重试")
                return@setOnClickListener
            }

            val intent = Intent(this, ReportGroupActivity::class.java)
            intent.putExtra("extra_target_group_id", targetGroupId)
            intent.putExtra("extra_target_group_name", groupInfo?.groupName ?: conversationTitle ?: targetGroupId)
            startActivity(intent)
        }

        actionDismiss.setOnClickListener {
            // Unlike report, dismiss/quit accepts only the loaded groupInfo's ID and has no
            // fallback. Before groupInfo is set, it shows the invalid-ID toast.
            val targetGroupId = groupInfo?.groupID.orEmpty()
            if (targetGroupId.isEmpty()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "群ID无效，无法操作")
                return@setOnClickListener
            }

            // isOwner was computed when this method ran, so the dialog chosen here matches the
            // button label set above, even if groupInfo changes afterwards.
            if (isOwner) {
                AlertDialog.Builder(this)
                    .setTitle("确认解散群聊")
                    .setMessage("解散后所有成员将无法继续聊天，且聊天记录可能无法恢复。确定要解散该群吗？")
                    .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton("解散") { dialog, _ ->
                        dialog.dismiss()
                        OpenIMInitializer.dismissGroup(object : OnBase<String?> {
                            override fun onSuccess(data: String?) {
                                runOnUiThread {
                                    ToastUtils.showToast(this@ConversationSettingsActivity, "群已解散")
                                    // RESULT_OK tells the caller the group was dismissed before
                                    // this screen closes. The quit path below does the same.
                                    setResult(RESULT_OK)
                                    finish()
                                }
                            }
                            override fun onError(code: Int, error: String?) {
                                runOnUiThread { ToastUtils.showToast(this@ConversationSettingsActivity, "解散失败") }
                            }
                        }, targetGroupId)
                    }
                    .show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle("确认退出群聊")
                    .setMessage("退出后将不再接收本群消息。确定要退出该群吗？")
                    .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton("退出") { dialog, _ ->
                        dialog.dismiss()
                        OpenIMInitializer.quitGroup(object : OnBase<String?> {
                            override fun onSuccess(data: String?) {
                                runOnUiThread {
                                    ToastUtils.showToast(this@ConversationSettingsActivity, "已退出群聊")
                                    setResult(RESULT_OK)
                                    finish()
                                }
                            }
                            override fun onError(code: Int, error: String?) {
                                runOnUiThread { ToastUtils.showToast(this@ConversationSettingsActivity, "退出失败") }
                            }
                        }, targetGroupId)
                    }
                    .show()
            }
        }

        actionUserInfo.setOnClickListener {
            val uid = peerUserID
            // peerUserID is a non-null String, so this check amounts to an empty check.
            if (uid.isNullOrEmpty()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "用户ID缺失，无法查看详情")
                return@setOnClickListener
            }
            val intent = Intent(this@ConversationSettingsActivity, com.example.dkchat.UserInfoActivity::class.java)
            intent.putExtra("extra_account", uid)
            startActivity(intent)
        }
    }

}
