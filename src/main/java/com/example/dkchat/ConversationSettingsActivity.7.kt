package com.example.dkchat

import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import java.lang.reflect.Field
import java.lang.reflect.Method

class ConversationSettingsActivity : AppCompatActivity() {

    private val TAG = "ConversationSettingsActivity"
    private var conversationType: Int = 0
    var groupID: String? = null
    private var groupInfo: GroupInfo? = null
    private var groupMembersList = listOf<GroupMembersInfo>()
    private var currentUserID: String? = null

    // 用于保护 Switch 初始化时避免回环触发网络请求
    private var initializingApplyMemberFriend: Boolean = false

    private fun showGroupInfoCard() {
        groupInfo ?: return

        val cardGroupInfo = findViewById<View>(R.id.cardGroupInfo)
        val imageGroupAvatar = findViewById<ImageView>(R.id.imageGroupAvatar)
        val tvGroupAvatarText = findViewById<TextView>(R.id.tvGroupAvatarText)
        val tvGroupName = findViewById<TextView>(R.id.tvGroupName)
        val tvGroupMemberCount = findViewById<TextView>(R.id.tvGroupMemberCount)
        val btnEditGroupName = findViewById<ImageView>(R.id.btnEditGroupName)
        val containerTransferOwner = findViewById<View>(R.id.containerTransferOwner)
        val containerDismissGroup = findViewById<View>(R.id.containerDismissGroup)
        val containerQuitGroup = findViewById<View>(R.id.containerQuitGroup)
        val containerGroupMute = findViewById<View>(R.id.containerGroupMute)
        val containerApplyMemberFriend = findViewById<View>(R.id.containerApplyMemberFriend)
        val switchApplyMemberFriend = findViewById<Switch>(R.id.switchApplyMemberFriend)

        // 会话类型 3 为群聊
        if (conversationType != 3) {
            cardGroupInfo.visibility = View.GONE
            return
        }

        cardGroupInfo.visibility = View.VISIBLE
        tvGroupName.text = groupInfo?.groupName ?: "未命名群组"
        tvGroupMemberCount.text = "${groupMembersList.size} 名成员"

        val faceURL = groupInfo!!.faceURL
        if (!faceURL.isNullOrEmpty()) {
            try {
                imageGroupAvatar.clipToOutline = true
                val url = faceURL
                val imageLoader = Coil.imageLoader(imageGroupAvatar.context)
                val request = ImageRequest.Builder(imageGroupAvatar.context)
                    .data(url)
                    .target(imageGroupAvatar)
                    .apply { placeholder(R.drawable.round_rect_placeholder) }
                    .build()
                imageLoader.enqueue(request)

                imageGroupAvatar.visibility = View.VISIBLE
                tvGroupAvatarText.visibility = View.GONE
            } catch (e: Exception) {
                showGroupTextAvatar(tvGroupAvatarText, imageGroupAvatar, groupInfo!!)
            }
        } else {
            showGroupTextAvatar(tvGroupAvatarText, imageGroupAvatar, groupInfo!!)
        }

        // 权限判断：是否为群主
        val ownerUserIDNullable = groupInfo?.ownerUserID
        FileLogger.d(TAG, "检查群主权限: ownerUserID='$ownerUserIDNullable', currentUserID='$currentUserID'")

        // An empty or missing owner ID or current user ID always counts as not owner. Surrounding
        // whitespace is ignored when comparing.
        val isGroupOwner = if (ownerUserIDNullable.isNullOrEmpty() || currentUserID.isNullOrEmpty()) {
            false
        } else {
            ownerUserIDNullable.trim() == currentUserID!!.trim()
        }
        FileLogger.d(TAG, "权限检查结果: isGroupOwner=$isGroupOwner")

        btnEditGroupName.visibility = if (isGroupOwner) View.VISIBLE else View.GONE
        containerTransferOwner.visibility = if (isGroupOwner) View.VISIBLE else View.GONE
        containerGroupMute.visibility = if (isGroupOwner && conversationType == 3) View.VISIBLE else View.GONE
        containerApplyMemberFriend.visibility = if (isGroupOwner && conversationType == 3) View.VISIBLE else View.GONE

        // 通过反射读取群的 applyMemberFriend 值，失败时按 0 处理
        var applyVal = 0
        // The value is read by reflection. If the getter is missing, throws or returns a non-Int,
        // applyVal stays 0, so the switch starts checked (friend requests allowed).
        try {
            val getter: Method? = groupInfo?.javaClass?.getMethod("getApplyMemberFriend")
            val v = getter?.invoke(groupInfo)
            if (v is Int) applyVal = v
        } catch (_: Throwable) {}

        // 设置 Switch 初始状态，避免触发回调
        initializingApplyMemberFriend = true
        // 约定：applyMemberFriend == 0 表示“可以加为好友” -> UI 显示开关为开(checked=true)
        // applyMemberFriend == 1 表示“不能加为好友” -> 开关为关(checked=false)
        switchApplyMemberFriend.isChecked = (applyVal == 0)
        // This method can run more than once, so a listener from an earlier call may already be on
        // the switch. The flag must stay set across the isChecked write above and only be cleared
        // afterwards, or that write would send a request.
        initializingApplyMemberFriend = false

        btnEditGroupName.setOnClickListener {
            if (isGroupOwner) {
                showEditGroupNameDialog(groupInfo!!)
            }
        }

        containerTransferOwner.setOnClickListener {
            if (!isGroupOwner) {
                ToastUtils.showToast(this, "只有群主可以转让群主")
                return@setOnClickListener
            }
            showTransferOwnerBottomSheet()
        }

        // 群主切换是否允许群成员互加好友
        switchApplyMemberFriend.setOnCheckedChangeListener { _, isChecked ->
            if (initializingApplyMemberFriend) return@setOnCheckedChangeListener
            // Writing isChecked inside the listener fires the listener again. The flag makes that
            // nested call return at once, so reverting a non-owner's tap sends nothing.
            if (!isGroupOwner) {
                // 恢复之前状态（避免 UI 与实际权限不一致）
                initializingApplyMemberFriend = true
                switchApplyMemberFriend.isChecked = !isChecked
                initializingApplyMemberFriend = false
                ToastUtils.showToast(this, "只有群主可以修改此设置")
                return@setOnCheckedChangeListener
            }

            val gid = groupInfo?.groupID ?: ""
            if (gid.isEmpty()) {
                // 无效群ID，恢复UI并提示
                initializingApplyMemberFriend = true
                switchApplyMemberFriend.isChecked = !isChecked
                initializingApplyMemberFriend = false
                ToastUtils.showToast(this, "群ID无效，无法更新设置")
                return@setOnCheckedChangeListener
            }

            // 约定：applyMemberFriend == 0 表示 "可以加为好友"（对应 UI 开关为开）
            // applyMemberFriend == 1 表示 "不能加为好友"（对应 UI 开关为关）
            // UI 开关开 (isChecked == true) -> 允许申请 -> 发送 0
            // UI 开关关 (isChecked == false) -> 禁止申请 -> 发送 1
            val apply = if (isChecked) 0 else 1

            // 构造传给 SDK 的 GroupInfo：优先使用 setter，失败时再尝试反射写入。
            val gi = GroupInfo()
            // Reflection on setGroupID is tried only when the direct assignment threw. The set
            // flag records whether either path succeeded.
            var set = false
            try {
                try {
                    gi.groupID = gid
                    set = true
                } catch (_: Throwable) {
                }
                if (!set) {
                    try {
                        val setter: Method? = gi.javaClass.getMethod("setGroupID", String::class.java)
                        setter?.invoke(gi, gid)
                        set = true
                    } catch (_: Throwable) {
                    }
                }
            } catch (_: Throwable) {}

            // The primitive int setter is tried first. If it can't be found or invoked, the
            // declared field is written directly.
            try {
                gi.javaClass.getMethod("setApplyMemberFriend", Int::class.javaPrimitiveType).invoke(gi, apply)
            } catch (_: Throwable) {
                try {
                    val fld = gi.javaClass.getDeclaredField("applyMemberFriend")
                    fld.isAccessible = true
                    fld.set(gi, apply)
                } catch (_: Throwable) {}
            }

            // Only groupID and applyMemberFriend are assigned on this object before it is passed
            // on.
            OpenIMInitializer.setGroupInfo(gi, object : OnBase<Any> {
                override fun onSuccess(data: Any?) {
                    // Views and toasts are touched here, so the work is posted to the UI thread
                    // with runOnUiThread.
                    runOnUiThread {
                        if (apply == 0) {
                            ToastUtils.showToast(this@ConversationSettingsActivity, "已允许群成员互加好友")
                        } else {
                            ToastUtils.showToast(this@ConversationSettingsActivity, "已禁止群成员互加好友")
                        }
                    }
                }

                override fun onError(code: Int, error: String?) {
                    runOnUiThread {
                        // 还原开关
                        initializingApplyMemberFriend = true
                        // 恢复原始 UI 状态：若服务端失败，我们回到调用前的状态 (isChecked 取反)
                        switchApplyMemberFriend.isChecked = !isChecked
                        initializingApplyMemberFriend = false
                        ToastUtils.showToast(this@ConversationSettingsActivity, "更新失败: $error")
                    }
                }
            })
        }

        // In this screen the dismiss and quit entries are hidden for everyone, owner included.
        containerDismissGroup.visibility = View.GONE
        containerQuitGroup.visibility = View.GONE
        if (conversationType != 3) {
            containerGroupMute.visibility = View.GONE
        }
    }

    /**
     * Example: group name "dev team" shows "D". A null or empty name shows "?".
     */
    private fun showGroupTextAvatar(tvGroupAvatarText: TextView, imageGroupAvatar: ImageView, groupInfo: GroupInfo) {
        imageGroupAvatar.visibility = View.GONE
        tvGroupAvatarText.visibility = View.VISIBLE
        val groupName = groupInfo.groupName ?: "?"
        tvGroupAvatarText.text = groupName.firstOrNull()?.toString()?.uppercase() ?: "?"
    }

    private fun showGroupMembers() {
        FileLogger.d(TAG, "准备显示群成员: ${groupMembersList.size}人")
        if (conversationType != 3) {
            findViewById<View>(R.id.groupMembersContainer).visibility = View.GONE
            return
        }

        // Either an empty member list or missing group info hides the whole members section.
        if (groupMembersList.isEmpty() || groupInfo == null) {
            findViewById<View>(R.id.groupMembersContainer).visibility = View.GONE
            return
        }

        // The group card is filled only here, after the member list is known to be non-empty and
        // groupInfo to be non-null. Its member count therefore matches this list.
        showGroupInfoCard()

        findViewById<View>(R.id.groupMembersContainer).visibility = View.VISIBLE
        val rvGroupMembers = findViewById<RecyclerView>(R.id.rvGroupMembers)
        // With 6 columns, the collapsed view holds 2 rows, so 12 items.
        val gridLayoutManager = GridLayoutManager(this, 6)
        rvGroupMembers.layoutManager = gridLayoutManager

        // 折叠状态下最多显示两行
        val singleRowCapacity = gridLayoutManager.spanCount * 2

        // 创建成员适配器
        val adapter = GroupMemberAdapter(
            members = groupMembersList,
            groupInfo = groupInfo,
            currentUserID = currentUserID,
            onAddMemberClick = { showInviteFriendSelector() },
            onMemberClick = { member ->
                // 成员回调：群主可移除该成员
                val ownerID = groupInfo?.ownerUserID
                val isOwner = !ownerID.isNullOrEmpty() && ownerID == currentUserID
                val isSelf = ownerID == member.userID

                if (!isOwner) {
                    ToastUtils.showToast(this, "只有群主才能移除成员")
                    return@GroupMemberAdapter
                }

                if (isSelf) return@GroupMemberAdapter

                val gid = groupInfo?.groupID ?: ""
                if (gid.isEmpty()) {
                    ToastUtils.showToast(this, "群ID无效，无法移除成员")
                    return@GroupMemberAdapter
                }

                AlertDialog.Builder(this)
                    .setTitle("确认移除成员")
                    .setMessage("确定要移除 \"${member.nickname ?: member.userID ?: ""}\" 吗？")
                    .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton("移除") { dialog, _ ->
                        dialog.dismiss()
                        // Arguments are the callback, the group ID, a list holding only this
                        // member's ID, and a reason text.
                        OpenIMInitializer.kickGroupMember(object : OnBase<String> {
                            override fun onSuccess(data: String?) {
                                runOnUiThread {
                                    // 从列表中移除该成员并刷新界面
                                    (rvGroupMembers.adapter as? GroupMemberAdapter)?.removeMemberByUserID(member.userID ?: "")
                                    ToastUtils.showToast(this@ConversationSettingsActivity, "成员已被移除")
                                }
                            }

                            override fun onError(code: Int, error: String?) {
                                runOnUiThread {
                                    ToastUtils.showToast(this@ConversationSettingsActivity, "移除失败: $error")
                                }
                            }
                        }, gid, listOf(member.userID ?: ""), "群主移除成员")
                    }.show()
            },
            getApplyMemberFriend = {
                // 返回当前适配器视图所需的 apply 允许值：
                // 0 -> 允许互加好友（对应开关开）
                // 1 -> 禁止互加好友（对应开关关）
                try {
                    // The getter is tried first, then the declared field. Anything else, including
                    // an exception, yields 0 (allowed).
                    val getter: Method? = groupInfo?.javaClass?.getMethod("getApplyMemberFriend")
                    val v = getter?.invoke(groupInfo) as? Int

                    if (v != null) v
                    else {
                        val fld: Field? = groupInfo?.javaClass?.getDeclaredField("applyMemberFriend")
                        fld?.isAccessible = true
                        (fld?.get(groupInfo) as? Int) ?: 0
                    }
                } catch (_: Throwable) {
                    0
                }
            },
            singleRowCapacity = singleRowCapacity
        )

        rvGroupMembers.adapter = adapter

        val groupOwnerID = groupInfo?.ownerUserID
        val isOwner = !groupOwnerID.isNullOrEmpty() && groupOwnerID == currentUserID
        // Count is the members, plus one add tile, plus one more slot when the current user is the
        // owner. Example: an owner with 10 members has 12 items, which equals the capacity, so no
        // button shows. With 11 members there are 13 items, so "view more" appears.
        val totalItemCount = groupMembersList.size + 1 + if (isOwner) 1 else 0

        val btnViewMoreMembers = findViewById<TextView>(R.id.btnViewMoreMembers)
        val btnCollapseMembers = findViewById<TextView>(R.id.btnCollapseMembers)

        // The button matching the adapter's current expanded state is shown.
        if (totalItemCount > singleRowCapacity) {
            if (adapter.isExpanded()) {
                btnViewMoreMembers.visibility = View.GONE
                btnCollapseMembers.visibility = View.VISIBLE
            } else {
                btnViewMoreMembers.visibility = View.VISIBLE
                btnCollapseMembers.visibility = View.GONE
            }
        } else {
            btnViewMoreMembers.visibility = View.GONE
            btnCollapseMembers.visibility = View.GONE
        }

        btnViewMoreMembers.setOnClickListener {
            adapter.expand()
            btnViewMoreMembers.visibility = View.GONE
            btnCollapseMembers.visibility = View.VISIBLE
        }

        btnCollapseMembers.setOnClickListener {
            adapter.collapse()
            // Uses totalItemCount as it was when this list was built.
            if (totalItemCount > singleRowCapacity) {
                btnViewMoreMembers.visibility = View.VISIBLE
                btnCollapseMembers.visibility = View.GONE
            } else {
                btnViewMoreMembers.visibility = View.GONE
                btnCollapseMembers.visibility = View.GONE
            }
        }
    }
}
