package com.example.dkchat

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo

// This file shows part 6 of 9 of the ConversationSettingsActivity class. It holds the
// dialog for editing the group name, the group name and announcement updates, the group
// info and member loading, and the non-member mode. The members used here but declared
// in other parts are:
//   fun setupBottomActions()
//   private fun showGroupMembers()
//   fun updateGroupAnnouncement(context: Context, groupID: String, announcement: String, callback: (Boolean, String) -> Unit)
//   companion object Companion
class ConversationSettingsActivity : AppCompatActivity() {

    private val TAG = "ConversationSettingsActivity"
    
    /**
     * 是否当前用户是群成员（用于控制消息免打扰与群管理显示）
     */
    private var isInGroup = false

    /**
     * Only the value 3 enables the group-specific branches in this file.
     */
    private var conversationType: Int = 1
    // 跟踪Switch的初始化标志，防止在setChecked时触发监听器
    private var initializingGroupMute = false
    private var initializingApplyMemberFriend = false
    // 非群成员时的提示是否已展示，避免重复弹窗
    private var hasShownNonMemberDialog = false
    
    // 用于返回结果的Intent
    private val returnIntent = Intent()
    
        // 群信息
    private var groupInfo: GroupInfo? = null

    // 群成员列表
    private var groupMembersList: MutableList<GroupMembersInfo> = mutableListOf()
    
        // ===== 群组名称修改相关方法 =====
    
    /**
     * 显示编辑群名称弹框
     */
    private fun showEditGroupNameDialog(groupInfo: GroupInfo) {
        val context = this
        
        // 创建弹框视图
        val dialogView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        
        // 标题
        val titleView = TextView(context).apply {
            text = "编辑群昵称"
            textSize = 18f
            setTextColor(android.graphics.Color.BLACK)
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(16f)
            }
        }
        
        // 输入框
        val inputView = EditText(context).apply {
            hint = "请输入新的群昵称"
            setText(groupInfo.groupName)
            setTextColor(android.graphics.Color.BLACK)
            textSize = 16f
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(10f).toFloat()
                setColor(android.graphics.Color.parseColor("#F5F5F5"))
                setStroke(dp(1f), android.graphics.Color.parseColor("#DDDDDD"))
            }
            setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
            // 设置输入长度限制（最多30个字符）
            filters = arrayOf(InputFilter.LengthFilter(30))
            setSingleLine(true)
        }
        
        // 按钮容器
        val buttonContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(16f)
            }
        }
        
        // 取消按钮
        val cancelButton = Button(context).apply {
            text = "取消"
            setTextColor(android.graphics.Color.parseColor("#666666"))
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(10f).toFloat()
                setColor(android.graphics.Color.parseColor("#F5F5F5"))
            }
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                rightMargin = dp(8f)
            }
        }
        
        // 确定按钮
        val confirmButton = Button(context).apply {
            text = "确定"
            setTextColor(android.graphics.Color.WHITE)
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(10f).toFloat()
                setColor(android.graphics.Color.parseColor("#4CAF50"))
            }
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                leftMargin = dp(8f)
            }
        }
        
        buttonContainer.addView(cancelButton)
        buttonContainer.addView(confirmButton)
        
        dialogView.addView(titleView)
        dialogView.addView(inputView)
        dialogView.addView(buttonContainer)
        
        // 创建弹框
        val dialog = AlertDialog.Builder(context)
            .create()
        
        // 设置弹框样式：将内容包在卡片中
        dialog.setView(dialogView.run {
            // The content is wrapped in a CardView for rounded corners and elevation. The
            // transparent window background set next lets those corners show instead of the
            // default dialog frame.
            val cardView = androidx.cardview.widget.CardView(context).apply {
                radius = dp(14f).toFloat()
                cardElevation = dp(8f).toFloat()
                setCardBackgroundColor(android.graphics.Color.WHITE)
                useCompatPadding = true
                val pad = dp(16f)
                setContentPadding(pad, pad, pad, pad)
            }
            cardView.addView(this)
            cardView
        })
        
        // 设置弹框窗口背景与无标题
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Window features can only be requested before the dialog content is installed, so this
        // must stay before dialog.show().
        dialog.window?.requestFeature(android.view.Window.FEATURE_NO_TITLE)
        
        // 设置点击事件
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        
        confirmButton.setOnClickListener {
            val newName = inputView.text.toString().trim()
            // Input that is blank after trimming is rejected and the dialog stays open. Only a
            // non-empty name closes it and starts the update.
            if (newName.isNotEmpty()) {
                dialog.dismiss()
                // The edit dialog is dismissed first so the progress dialog opened by
                // updateGroupName is the only one on screen.
                updateGroupName(groupInfo.groupID, newName)
            } else {
                ToastUtils.showToast(this, "群昵称不能为空")
            }
        }
        
        // 设置弹框窗口大小并显示
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.88).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }
    
    /**
     * dp转px
     */
    private fun dp(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
    
    /**
     * 更新群名称
     */
    private fun updateGroupName(groupID: String, newGroupName: String) {
        val dialog = android.app.ProgressDialog(this)
        dialog.setMessage("正在更新群昵称...")
        // The progress dialog cannot be dismissed by the user. Both callback branches must dismiss
        // it, or it stays up.
        dialog.setCancelable(false)
        dialog.show()
        
        val info = GroupInfo().apply {
            this.groupID = groupID
            this.groupName = newGroupName
        }
        
        OpenIMInitializer.setGroupInfo(
            info,
            object : OnBase<String> {
                override fun onError(code: Int, error: String?) {
                    // SDK callbacks are handled through runOnUiThread before touching dialogs and
                    // toasts.
                    runOnUiThread {
                        dialog.dismiss()
                        ToastUtils.showToast(this@ConversationSettingsActivity, "更新失败: $error")
                    }
                }

                override fun onSuccess(data: String) {
                    runOnUiThread {
                        dialog.dismiss()
                        ToastUtils.showToast(this@ConversationSettingsActivity, "群昵称更新成功")
                        
                        // 重新获取群信息以更新UI
                        refreshGroupInfo()
                        
                        // 设置返回结果，带回新的群名称
                        if (conversationType == 3) {
                            returnIntent.putExtra("updated_group_name", newGroupName)
                            setResult(RESULT_OK, returnIntent)
                        }
                    }
                }
            }
        )
    }

    private fun updateGroupAnnouncementInternal(
        groupID: String,
        announcement: String
    ) {
        // The error text is not shown here. Only a successful update triggers a refresh.
        updateGroupAnnouncement(this, groupID, announcement) { success, error ->
            if (success) {
                // 重新获取群信息以更新显示
                refreshGroupInfo()
            }
        }
    }
    
    /**
     * 刷新群信息
     */
    private fun refreshGroupInfo() {
        // The group id always comes from the launching intent. A missing extra becomes "" and the
        // refresh is skipped.
        val groupId = intent.getStringExtra("group_id") ?: ""
        if (conversationType == 3 && groupId.isNotEmpty()) {
            getGroupInfo(groupId)
        }
    }
    
    /**
     * 获取群信息
     */
    private fun getGroupInfo(groupId: String) {
        if (groupId.isEmpty()) {
            FileLogger.e(TAG, "获取群信息失败：群ID为空")
            return
        }
        
        FileLogger.d(TAG, "开始获取群信息: groupId=$groupId")
        
        OpenIMInitializer.getGroupsInfo(
            object : OnBase<List<GroupInfo>> {
                override fun onError(code: Int, error: String?) {
                    FileLogger.e(TAG, "获取群信息失败: code=$code, error=$error")
                    // When group info cannot be fetched, membership decides the mode. An
                    // isJoinGroup error is ignored and the screen is left as it is.
                    if (conversationType == 3) {
                        // 判断是否是群成员，非群成员进入非群成员模式
                        OpenIMInitializer.isJoinGroup(groupId, object : OnBase<Boolean> {
                            override fun onError(code: Int, error: String?) {
                            }

                            override fun onSuccess(data: Boolean?) {
                                runOnUiThread {
                                    if (data == true) {
                                        isInGroup = true
                                        // Exceptions from setupBottomActions are swallowed so a
                                        // failure there cannot stop the membership handling.
                                        try { setupBottomActions() } catch (_: Throwable) {}
                                    } else {
                                        enterNonMemberMode()
                                    }
                                }
                            }
                        })
                    }
                }

                override fun onSuccess(data: List<GroupInfo>) {
                    if (data.isNotEmpty()) {
                        // Only the first entry is used. The request passes a single groupId.
                        groupInfo = data[0]
                        FileLogger.i(TAG, "获取群信息成功: groupName=${groupInfo?.groupName}")
                        try { setupBottomActions() } catch (_: Throwable) {}

                        // 同步群消息通知开关状态
                        if (conversationType == 3) {
                            val switch = findViewById<Switch>(R.id.switchGroupMute)
                            // 通过反射读取群状态，status == 3 时开关为开
                            val status = try {
                                (groupInfo?.javaClass?.getMethod("getStatus")?.invoke(groupInfo) as? Int) ?: 0
                            } catch (_: Throwable) { 0 }
                            // The flag is raised only around the programmatic isChecked change so
                            // the switch listener can tell a sync from a user toggle. Keep it
                            // reset right after, or real toggles would be ignored.
                            initializingGroupMute = true
                            switch.isChecked = (status == 3)
                            initializingGroupMute = false

                            // 同步“申请入群需要好友关系”开关：getApplyMemberFriend==0 开，其它关
                            val applyFriend = try {
                                (groupInfo?.javaClass?.getMethod("getApplyMemberFriend")?.invoke(groupInfo) as? Int) ?: 0
                            } catch (_: Throwable) { 0 }
                            val applySwitch = findViewById<Switch>(R.id.switchApplyMemberFriend)
                            initializingApplyMemberFriend = true
                            // applyFriend == 0 表示开启
                            applySwitch.isChecked = (applyFriend == 0)
                            initializingApplyMemberFriend = false
                        }

                        // 判断是否是群成员
                        if (conversationType == 3) {
                            // This prefers the fetched groupID, then the intent extra, then "".
                            val groupID = groupInfo?.groupID ?: intent.getStringExtra("group_id") ?: ""
                            // 判断是否是群成员，非群成员进入非群成员模式
                            OpenIMInitializer.isJoinGroup(groupID, object : OnBase<Boolean> {
                                override fun onError(code: Int, error: String?) {
                                }

                                override fun onSuccess(data: Boolean?) {
                                    runOnUiThread {
                                        if (data == true) {
                                            isInGroup = true
                                            try { setupBottomActions() } catch (_: Throwable) {}
                                            // For type 3 the member list is fetched only after
                                            // membership is confirmed. A non-member never loads
                                            // members.
                                            getGroupMembersList()
                                        } else {
                                            enterNonMemberMode()
                                        }
                                    }
                                }
                            })
                        } else {
                            // Other conversation types skip the membership check and load members
                            // directly.
                            try { setupBottomActions() } catch (_: Throwable) {}
                            // 获取群成员列表
                            getGroupMembersList()
                        }
                    } else {
                        // An empty result is treated like a missing group. For type 3 it still
                        // checks membership, but members are not loaded.
                        FileLogger.w(TAG, "获取群信息成功但返回数据为空")
                        if (conversationType == 3) {
                            // 未获取到群信息，也判断下是否是群成员
                            OpenIMInitializer.isJoinGroup(groupId, object : OnBase<Boolean> {
                                override fun onError(code: Int, error: String?) {
                                }

                                override fun onSuccess(data: Boolean?) {
                                    runOnUiThread {
                                        if (data == true) {
                                            isInGroup = true
                                            try { setupBottomActions() } catch (_: Throwable) {}
                                        } else {
                                            enterNonMemberMode()
                                        }
                                    }
                                }
                            })
                        }
                    }
                }
            },
            listOf(groupId)
        )
    }
    
    private fun enterNonMemberMode() {
        // 非群成员：弹窗提示（仅提示一次）
        if (!hasShownNonMemberDialog) {
            try {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您已不在该群聊")
                    .setPositiveButton("确定") { d, _ -> d.dismiss() }
                    .show()
            } catch (_: Throwable) {}
            hasShownNonMemberDialog = true
        }
        
        // 隐藏群信息与设置入口
        findViewById<View>(R.id.cardGroupInfo)?.visibility = View.GONE
        findViewById<View>(R.id.groupMembersContainer)?.visibility = View.GONE
        try { findViewById<View>(R.id.containerGroupAnnouncement)?.visibility = View.GONE } catch (_: Throwable) {}
        // 非群成员时保留置顶项，隐藏其余设置项
        findViewById<View>(R.id.containerPin)?.visibility = View.VISIBLE
        findViewById<View>(R.id.containerClearHistory)?.visibility = View.GONE
        findViewById<View>(R.id.containerMute)?.visibility = View.GONE
        findViewById<View>(R.id.containerGroupMute)?.visibility = View.GONE
        findViewById<View>(R.id.containerApplyMemberFriend)?.visibility = View.GONE
        findViewById<View>(R.id.containerTransferOwner)?.visibility = View.GONE
        findViewById<View>(R.id.containerDismissGroup)?.visibility = View.GONE
        findViewById<View>(R.id.containerQuitGroup)?.visibility = View.GONE
        findViewById<View>(R.id.containerReportGroup)?.visibility = View.GONE
        findViewById<View>(R.id.containerSaveToContacts)?.visibility = View.GONE
        findViewById<View>(R.id.containerChatBackground)?.visibility = View.GONE
        // These four views are used without null checks, so the layout must contain them.
        val bottomRow = findViewById<View>(R.id.bottomActionsRow)
        val actClear = findViewById<View>(R.id.actionClearHistory)
        val actDismiss = findViewById<View>(R.id.actionDismissGroup)
        val actReport = findViewById<View>(R.id.actionReportGroup)
        // 非群成员时隐藏解散/举报，仅保留清空聊天记录
        isInGroup = false
        actClear.visibility = View.VISIBLE
        actDismiss.visibility = View.GONE
        actReport.visibility = View.GONE
        bottomRow.visibility = View.VISIBLE
    }
    
    /**
     * 获取群成员列表
     */
    private fun getGroupMembersList() {
        val groupId = intent.getStringExtra("group_id") ?: ""
        FileLogger.d(TAG, "开始获取群成员列表: groupId=$groupId")
        
        OpenIMInitializer.getGroupMemberList(
            object : OnBase<List<GroupMembersInfo>> {
                override fun onError(code: Int, error: String?) {
                    FileLogger.e(TAG, "获取群成员列表失败: code=$code, error=$error")
                }

                override fun onSuccess(data: List<GroupMembersInfo>) {
                    FileLogger.i(TAG, "获取群成员列表成功: size=${data.size}")
                    // The list is replaced, not merged, so a repeated fetch never duplicates
                    // members.
                    groupMembersList.clear()
                    groupMembersList.addAll(data)
                    
                    // 显示群成员
                    showGroupMembers()
                }
            },
            groupId,
            0,
            0,
            100
        )
    }

}
