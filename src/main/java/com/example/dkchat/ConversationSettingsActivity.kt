package com.example.dkchat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo

/**
 * 会话设置页面
 * 显示会话相关信息和操作
 */
class ConversationSettingsActivity : AppCompatActivity() {

    // 会话相关数据
    private var conversationId: String? = null
    private var conversationType: Int = 0
    private var conversationTitle: String? = null
    private var peerUserID: String = "" // 单聊对方用户ID
    var groupID: String = "" // 群组ID
    private var currentUserID: String = "" // 当前用户ID
    
    // 群聊相关数据
    private var groupInfo: GroupInfo? = null // 群信息
    private var groupMembersList: MutableList<GroupMembersInfo> = mutableListOf() // 群成员列表
    private var isInGroup: Boolean = true // 当前用户是否在群内
    /**
     * Compared against each newly resolved name in the change listener. If the value is equal, the
     * refresh is skipped.
     */
    private var lastUserCardDisplayName: String? = null // 缓存的用户名片显示名称，避免重复渲染
    private var hasShownNonMemberDialog: Boolean = false // 是否已显示过非群用户对话框
    
    // 返回数据
    private val returnIntent = Intent()

    // 日志TAG
    private val TAG = "ConversationSettingsActivity"
    // 会话类型常量
    private val GROUP_CONVERSATION_TYPE = 3
    private val REQUEST_BACKGROUND_GALLERY_PERMISSION = 2201
    // 事件监听：会话信息变化时刷新界面
    private val conversationEventsListener = object : ConversationEvents.Listener {
        // Only changes to existing conversations affect this page. The remaining callbacks
        // intentionally do nothing.
        override fun onNewConversations(list: List<ConversationInfo>) {}
        override fun onConversationsChanged(
            list: List<ConversationInfo>,
            changeType: ConversationEvents.ChangeType
        ) {
            // Events are ignored when this page has no usable conversation ID, or when the changed
            // list does not contain this conversation.
            val cid = conversationId ?: return
            if (cid.isBlank()) return
            val target = list.find { it.conversationID == cid } ?: return
            // 仅在单聊刷新显示名称
            if (conversationType != GROUP_CONVERSATION_TYPE) {
                // The display name is chosen in this order: the friend remark name, then the
                // conversation's showName, then the title passed in the Intent, and finally the
                // raw peerUserID. Empty values are skipped at each step, so a remark of "" falls
                // through to showName.
                val display = com.example.dkchat.utils.FriendUtils.getRemarkName(peerUserID)?.takeIf { it.isNotEmpty() }
                    ?: target.showName?.takeIf { it.isNotEmpty() }
                    ?: conversationTitle?.takeIf { it.isNotEmpty() }
                    ?: peerUserID
                // 如果显示名称没有变化，不需要刷新
                if (lastUserCardDisplayName == display) return
                // showUserInfoCard updates views, so it is posted to the UI thread. It only runs
                // when the resolved name differs from lastUserCardDisplayName, which avoids
                // re-rendering an unchanged card.
                runOnUiThread { showUserInfoCard() }
            }
        }
        override fun onSyncStart() {}
        override fun onSyncFinish() {}
        override fun onTotalUnreadChanged(count: Int) {}
    }

    // 是否正在初始化群免打扰开关
    private var initializingGroupMute = false
    // 是否正在初始化置顶开关
    private var initializingPin = false
    // 是否正在初始化免打扰开关
    private var initializingMute = false
    // 是否正在初始化好友申请开关
    private var initializingApplyMemberFriend = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation_settings)

        // 设置状态栏和导航栏颜色
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.white)
        
        // 获取Intent数据
        getIntentData()
        // 获取当前用户ID
        getCurrentUserID()
        // 初始化UI
        initUI()
        // 注册会话事件监听，及时刷新显示名称
        com.example.dkchat.im.ConversationEvents.addListener(conversationEventsListener)
        
        FileLogger.d(
            TAG,
            "会话设置页面已创建: ID=${conversationId}, 类型=${conversationType}, 标题=${conversationTitle}"
        )
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // 反注册会话事件监听
        com.example.dkchat.im.ConversationEvents.removeListener(conversationEventsListener)
        FileLogger.d(TAG, "会话设置页面已销毁")
    }
    
    /**
     * 获取Intent中的数据
     */
    private fun getIntentData() {
        conversationId = intent.getStringExtra("conversation_id")
        // A missing type defaults to 0. Only 3 counts as a group, so 0 is treated as a single
        // chat.
        conversationType = intent.getIntExtra("conversation_type", 0)
        conversationTitle = intent.getStringExtra("conversation_title")
        // Missing IDs become "" so later code can rely on isEmpty/isBlank checks without null
        // handling.
        peerUserID = intent.getStringExtra("user_id") ?: ""
        groupID = intent.getStringExtra("group_id") ?: ""
        FileLogger.d(
            TAG,
            "Intent数据: type=${conversationType}, peerUserID=${peerUserID}, groupID=${groupID}, cid=${conversationId}"
        )
    }

    private fun initUI() {
        // 返回按钮
        findViewById<View>(R.id.btnBack).setOnClickListener {
            // 返回结果给调用页面
            finishWithResult()
        }
        
        // 标题统一显示“会话设置”
        findViewById<TextView?>(R.id.tvTitle)?.text = "会话设置"
        
        // 初始化卡片显示状态
        findViewById<View?>(R.id.cardGroupInfo)?.visibility = View.GONE
        findViewById<View?>(R.id.cardUserInfo)?.visibility = View.GONE
        findViewById<View?>(R.id.groupMembersContainer)?.visibility = View.GONE
        
        // 根据会话类型显示对应的信息卡片
        if (conversationType == GROUP_CONVERSATION_TYPE && groupID.isNotEmpty()) {
            // 群聊会话：获取并显示群信息
            FileLogger.d(TAG, "初始化群ID: $groupID")
            // This branch runs only when the type is 3 and groupID is non-empty. A type-3
            // conversation without a groupID falls back to the user card.
            getGroupInfo(groupID)
        } else {
            // 单聊会话：显示用户信息
            showUserInfoCard()
        }
        
        // 初始化聊天设置开关状态
        setupCommonSettings()
        
        // 初始化底部操作
        setupBottomActions()

        // 绑定消息搜索与媒体入口点击
        try {
            findViewById<View>(R.id.btnManageSearch)?.setOnClickListener {
                val intent = Intent(this, ConversationSearchActivity::class.java)
                intent.putExtra("conversation_id", conversationId)
                startActivity(intent)
            }
            findViewById<View>(R.id.btnImageSearch)?.setOnClickListener {
                val intent = Intent(this, ConversationMediaActivity::class.java)
                intent.putExtra("conversation_id", conversationId)
                startActivity(intent)
            }
            findViewById<View>(R.id.btnManageSearchSingle)?.setOnClickListener {
                val intent = Intent(this, ConversationSearchActivity::class.java)
                intent.putExtra("conversation_id", conversationId)
                startActivity(intent)
            }
            findViewById<View>(R.id.btnImageSearchSingle)?.setOnClickListener {
                val intent = Intent(this, ConversationMediaActivity::class.java)
                intent.putExtra("conversation_id", conversationId)
                startActivity(intent)
            }
            // 单聊“消息搜索 / 视频、图片 / 文件”卡片各自点击
            findViewById<View?>(R.id.containerMessageSearch)?.setOnClickListener {
                val intent = Intent(this, ConversationSearchActivity::class.java)
                intent.putExtra("conversation_id", conversationId)
                startActivity(intent)
            }
            findViewById<View?>(R.id.containerMediaSearch)?.setOnClickListener {
                val intent = Intent(this, ConversationMediaActivity::class.java)
                intent.putExtra("conversation_id", conversationId)
                startActivity(intent)
            }
            // 单聊“创建或添加至群聊(用户卡片)”按钮
            findViewById<View?>(R.id.btnCreateGroupSingle)?.setOnClickListener {
                val peer = peerUserID
                // A blank peer ID stops here, before any network request is made.
                if (peer.isBlank()) {
                    com.example.dkchat.utils.ToastUtils.showToast(this, "无法创建群聊：用户信息缺失")
                    return@setOnClickListener
                }
                val current = com.example.dkchat.utils.UserManager.getCurrentUser(this)
                val token = current?.token ?: ""
                // The token is set only when non-empty, and before the service is created, so the
                // request carries the current user's token.
                if (token.isNotEmpty()) com.example.dkchat.api.RetrofitClient.setUserToken(token)
                val userService = com.example.dkchat.api.RetrofitClient.createService(com.example.dkchat.api.UserApi::class.java)
                userService.getUserInfo(peer).enqueue(object : retrofit2.Callback<com.example.dkchat.api.UserApi.GetUserResponse> {
                    override fun onResponse(call: retrofit2.Call<com.example.dkchat.api.UserApi.GetUserResponse>, response: retrofit2.Response<com.example.dkchat.api.UserApi.GetUserResponse>) {
                    }
                    override fun onFailure(call: retrofit2.Call<com.example.dkchat.api.UserApi.GetUserResponse>, t: Throwable) {}
                })
            }
        } catch (_: Throwable) {}

        // 群公告点击跳转
        val btnAnnouncement = findViewById<View>(R.id.containerGroupAnnouncement)
        btnAnnouncement?.setOnClickListener {
            val intent = Intent(this, GroupAnnouncementActivity::class.java)
            // The group ID is resolved in this order: the loaded groupInfo, then the Intent's
            // group_id, then the conversation ID. If all are empty, the group_id extra is not sent
            // at all.
            val gid = groupInfo?.groupID ?: groupID.ifEmpty { conversationId ?: "" }
            if (!gid.isNullOrEmpty()) {
                intent.putExtra("group_id", gid)
            }
            // 传入当前群公告
            val notice = groupInfo?.notification ?: ""
            // Before group info has loaded, the announcement is sent as an empty string rather
            // than null.
            intent.putExtra("extra_group_announcement", notice)
            startActivity(intent)
        }
    }
    
}
