/*
 * Runs the settings screen for one chat. On conversationType it picks either a one-to-one layout
 * with a user card or a group layout with a group card, member grid and owner-only controls. Mute,
 * pin and chat-background state come from OpenIMInitializer callbacks and are applied on the main
 * thread; the initializing* flags stop those programmatic switch changes from re-firing the change
 * listeners. Group data flows getGroupInfo, then isJoinGroup, then getGroupMembersList, then
 * showGroupMembers, which draws the card only when groupInfo and groupMembersList are both filled.
 * Bottom sheets create groups, invite friends and transfer ownership, and changes go back to the
 * caller through returnIntent in finishWithResult.
 */
package com.example.dkchat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextPaint
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.load
import coil.request.ImageRequest
import com.example.dkchat.api.FriendApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.api.UserApi
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.Friend
import com.example.dkchat.model.FriendListResponse
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.GetUserInfoData
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.PermissionPurposeDialog
import com.example.dkchat.utils.PinyinUtils
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 会话设置页面
 * 显示会话相关信息和操作
 */
class ConversationSettingsActivity : AppCompatActivity() {

    // 会话相关数据
    private var conversationId: String? = null
    /**
     * Session type from the conversation_type extra, 0 when the extra is absent. Only the value in
     * GROUP_CONVERSATION_TYPE (3) selects the group layout; every other value takes the one-to-one
     * path, including 0.
     */
    var conversationType: Int = 0
    var conversationTitle: String? = null
    /**
     * Empty rather than null when the user_id extra is missing, so callers test isEmpty or
     * isBlank. It is the source ID passed to the SDK for every one-to-one conversation call.
     */
    private var peerUserID: String = "" // 单聊对方用户ID
    /**
     * Source ID for group calls. Several group paths fall back to it, or to conversationId, while
     * groupInfo has not loaded yet.
     */
    var groupID: String = "" // 群组ID
    /**
     * Filled by getCurrentUserID before initUI runs. Owner checks compare groupInfo.ownerUserID
     * against it, so while it is empty every owner check is false.
     */
    internal var currentUserID: String = "" // 当前用户ID
    
    // 群聊相关数据
    internal var groupInfo: GroupInfo? = null // 群信息
    /**
     * Refilled in place by getGroupMembersList and reassigned after an invite. The member count on
     * the card, the grid adapter and the transfer-owner candidates all read from this list.
     */
    internal var groupMembersList: MutableList<GroupMembersInfo> = mutableListOf() // 群成员列表
    private var groupMembersAdapter: GroupMemberGridAdapter? = null
    /**
     * Starts true, so the member set of bottom actions shows until a membership check says
     * otherwise. Only enterNonMemberMode sets it to false.
     */
    private var isInGroup: Boolean = true // 当前用户是否在群内
    /**
     * Last primary name that showUserInfoCard wrote. The conversation listener compares its own
     * computed name with this value and skips the redraw when the two match.
     */
    private var lastUserCardDisplayName: String? = null // 缓存的用户名片显示名称，避免重复渲染
    /**
     * Limits enterNonMemberMode to one alert per screen instance. getGroupInfo runs again on every
     * onResume and can reach non-member mode each time.
     */
    private var hasShownNonMemberDialog: Boolean = false // 是否已显示过非群用户对话框
    
    // 返回数据
    internal val returnIntent = Intent()

    // 日志TAG
    internal val TAG = "ConversationSettingsActivity"
    // 会话类型常量
    private val GROUP_CONVERSATION_TYPE = 3
    private val REQUEST_BACKGROUND_GALLERY_PERMISSION = 2201
    // 事件监听：会话信息变化时刷新界面
    private val conversationEventsListener = object : ConversationEvents.Listener {
        // Only onConversationsChanged does any work here. New conversations, sync progress and
        // unread totals leave this screen untouched.
        override fun onNewConversations(list: List<ConversationInfo>) {}
        override fun onConversationsChanged(
            list: List<ConversationInfo>,
            changeType: ConversationEvents.ChangeType
        ) {
            // The event is ignored until a non-blank conversation ID is known and the changed list
            // contains this exact conversation ID.
            val cid = conversationId ?: return
            if (cid.isBlank()) return
            val target = list.find { it.conversationID == cid } ?: return
            // 仅在单聊刷新显示名称
            if (conversationType != GROUP_CONVERSATION_TYPE) {
                // Name precedence is the local remark, then the SDK showName, then the launch
                // title, then the raw peer ID. For example, with no remark and showName "Amy", the
                // name is "Amy" even when the title was "Li".
                val display = com.example.dkchat.utils.FriendUtils.getRemarkName(peerUserID)?.takeIf { it.isNotEmpty() }
                    ?: target.showName?.takeIf { it.isNotEmpty() }
                    ?: conversationTitle?.takeIf { it.isNotEmpty() }
                    ?: peerUserID
                // 如果显示名称没有变化，不需要刷新
                if (lastUserCardDisplayName == display) return
                // The whole card is redrawn through runOnUiThread, so views are touched on the
                // main thread whatever thread delivered the event. showUserInfoCard then rereads
                // the remark and fetches the conversation again.
                runOnUiThread { showUserInfoCard() }
            }
        }
        override fun onSyncStart() {}
        override fun onSyncFinish() {}
        override fun onTotalUnreadChanged(count: Int) {}
    }

    // 是否正在初始化群免打扰开关
    internal var initializingGroupMute = false
    // 是否正在初始化置顶开关
    internal var initializingPin = false
    // 是否正在初始化免打扰开关
    internal var initializingMute = false
    // 是否正在初始化好友申请开关
    internal var initializingApplyMemberFriend = false


    /**
     * Order matters here. getIntentData fills the IDs and the type, getCurrentUserID fills
     * currentUserID, and only then does initUI choose the card and wire the settings that read
     * those values. The listener is added after the views exist because its callback redraws them.
     */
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
    
    /**
     * Removes the same listener object that onCreate registered, so the shared ConversationEvents
     * list stops holding this activity after it is destroyed.
     */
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
        // Every extra is optional. user_id and group_id become empty strings when missing.
        // conversation_id and conversation_title stay nullable and are null-checked where they are
        // used.
        conversationId = intent.getStringExtra("conversation_id")
        conversationType = intent.getIntExtra("conversation_type", 0)
        conversationTitle = intent.getStringExtra("conversation_title")
        peerUserID = intent.getStringExtra("user_id") ?: ""
        groupID = intent.getStringExtra("group_id") ?: ""
        FileLogger.d(
            TAG,
            "Intent数据: type=${conversationType}, peerUserID=${peerUserID}, groupID=${groupID}, cid=${conversationId}"
        )
    }

    /**
     * Hides all three info sections first and lets the type decide which one comes back. A group
     * shows its card only after the getGroupInfo callbacks run; a one-to-one chat shows the user
     * card right away. Listeners are bound once here, while setupBottomActions rebinds its own on
     * each call.
     */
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
            // A group type with an empty groupID skips this and falls to showUserInfoCard, which
            // hides the user card again for type 3, so neither card is shown.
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
            // The group and single-chat layouts use different view IDs for the same two
            // destinations, search and media. Each is looked up with ?. so a layout that lacks it
            // is skipped, and each passes only conversation_id.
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
                // A peer ID is required because the create-group sheet opens with this peer
                // already selected.
                val peer = peerUserID
                if (peer.isBlank()) {
                    com.example.dkchat.utils.ToastUtils.showToast(this, "无法创建群聊：用户信息缺失")
                    return@setOnClickListener
                }
                val current = com.example.dkchat.utils.UserManager.getCurrentUser(this)
                val token = current?.token ?: ""
                // Pushes the saved login token into RetrofitClient before the service is built, so
                // the getUserInfo call carries it. An empty token leaves whatever token
                // RetrofitClient already holds.
                if (token.isNotEmpty()) com.example.dkchat.api.RetrofitClient.setUserToken(token)
                val userService = com.example.dkchat.api.RetrofitClient.createService(com.example.dkchat.api.UserApi::class.java)
                // Any HTTP response, whether a success or an error status, opens the create-group
                // sheet. Only a transport failure reaching onFailure stops the flow, with a toast
                // carrying the exception message.
                userService.getUserInfo(peer).enqueue(object : retrofit2.Callback<BaseResponse<GetUserInfoData>> {
                    override fun onResponse(call: retrofit2.Call<BaseResponse<GetUserInfoData>>, response: retrofit2.Response<BaseResponse<GetUserInfoData>>) {
                        startCreateGroupFlowWithDefaultPeer()
                    }
                    override fun onFailure(call: retrofit2.Call<BaseResponse<GetUserInfoData>>, t: Throwable) {
                        com.example.dkchat.utils.ToastUtils.showToast(this@ConversationSettingsActivity, "网络错误: ${t.message}")
                    }
                })
            }
        } catch (_: Throwable) {}

        // 群公告点击跳转
        val btnAnnouncement = findViewById<View>(R.id.containerGroupAnnouncement)
        btnAnnouncement?.setOnClickListener {
            val intent = Intent(this, GroupAnnouncementActivity::class.java)
            // The group ID falls back from the loaded groupInfo to the intent's groupID and then
            // to the conversation ID. The extra is added only when the result is non-empty.
            val gid = groupInfo?.groupID ?: groupID.ifEmpty { conversationId ?: "" }
            if (!gid.isNullOrEmpty()) {
                intent.putExtra("group_id", gid)
            }
            // 传入当前群公告
            val notice = groupInfo?.notification ?: ""
            // Passes the cached notice so the announcement screen opens with it. Before
            // getGroupInfo succeeds this is an empty string.
            intent.putExtra("extra_group_announcement", notice)
            startActivity(intent)
        }
    }
    

    //  User card (single chat  entry) 

    private fun showUserInfoCard() {
        // 3 = 群聊会话，不显示用户卡片
        if (conversationType == GROUP_CONVERSATION_TYPE) {
            // Group conversations never show the user card. This also covers the initUI fallback,
            // when a type-3 chat arrives without a group ID.
            findViewById<View?>(R.id.cardUserInfo)?.visibility = View.GONE
            return
        }
        val card = findViewById<View>(R.id.cardUserInfo)
        val imageAvatar = findViewById<ImageView>(R.id.imageUserAvatar)
        val tvAvatarText = findViewById<TextView>(R.id.tvUserAvatarText)
        val tvNickname = findViewById<TextView>(R.id.tvUserNickname)
        // 在昵称下方取得或动态添加第二行文本，有备注时用于显示「昵称: xxx」
        var tvAlias: TextView? = null
        (tvNickname.parent as? android.widget.LinearLayout)?.let { parent ->
            val aliasId = View.generateViewId()
            // Reuses the first TextView placed after the nickname in the same LinearLayout as the
            // alias line. Repeated calls, such as redraws from the listener, therefore keep
            // reusing one view. Only when none exists is a new grey 14sp line created and inserted
            // right after the nickname.
            for (i in 0 until parent.childCount) {
                val v = parent.getChildAt(i)
                if (v != tvNickname && v is TextView && i > parent.indexOfChild(tvNickname)) {
                    tvAlias = v
                    break
                }
            }
            if (tvAlias == null) {
                tvAlias = TextView(this).apply {
                    id = aliasId
                    textSize = 14f
                    setTextColor(android.graphics.Color.parseColor("#999999"))
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                parent.addView(tvAlias, parent.indexOfChild(tvNickname) + 1)
            }
        }
        card.visibility = View.VISIBLE

        // 先显示标题作为初始值
        val initialDisplayName = conversationTitle ?: peerUserID
        // Writes the launch title, or the peer ID when the title is null, and only when it differs
        // from the text on screen, so a redraw with the same name changes nothing.
        if (tvNickname.text?.toString() != initialDisplayName) {
            tvNickname.text = initialDisplayName
        }
        val uid = peerUserID
        // currentText is the name before any remark replaces it. It is captured here so the alias
        // line can still show it as "昵称: name".
        val currentText = tvNickname.text?.toString().orEmpty()

        // 显示备注：有备注时显示「备注」为主名，「昵称: xxx」在下方
        if (uid.isNotEmpty()) {
            val remark = FriendUtils.getRemarkName(uid)
            // Example: remark "Boss" with title "Li" gives "Boss" as the main line and "昵称: Li"
            // below it. With no remark the main line stays "Li" and the alias line is hidden.
            val effectiveDisplayName = if (remark.isNullOrEmpty()) currentText else remark
            if (tvNickname.text?.toString() != effectiveDisplayName) {
                tvNickname.text = effectiveDisplayName
            }
            // 有备注时在下方显示昵称，无备注时隐藏第二行
            if (!remark.isNullOrEmpty()) {
                tvAlias?.let {
                    it.text = "昵称: $currentText"
                    it.setTextColor(android.graphics.Color.parseColor("#999999"))
                    it.visibility = View.VISIBLE
                }
            } else {
                tvAlias?.visibility = View.GONE
            }
        } else {
            tvAlias?.visibility = View.GONE
        }

        // Recorded before the async fetch below, so the listener compares against the locally
        // computed name. The fetch may still change the nickname text afterwards.
        lastUserCardDisplayName = tvNickname.text?.toString()

        if (uid.isNotEmpty()) {
            try {
                // Fetches the conversation by type and peer ID to get the SDK showName and
                // faceURL. Every failure path, whether an SDK error, a thrown exception or a blank
                // URL, ends in the letter avatar built from the name on screen.
                OpenIMInitializer.getConversation(object : OnBase<ConversationInfo> {
                    override fun onError(code: Int, error: String?) {
                        runOnUiThread {
                            val displayName = tvNickname.text?.toString().orEmpty()
                            showUserTextAvatar(tvAvatarText, imageAvatar, displayName)
                        }
                    }

                    override fun onSuccess(data: ConversationInfo?) {
                        runOnUiThread {
                            // 更新昵称
                            val nick = data?.showName ?: tvNickname.text?.toString()
                            // Falls back to the current text when showName is null, so a missing
                            // name never blanks the nickname.
                            tvNickname.text = nick ?: tvNickname.text
                            val nickRaw = nick ?: tvNickname.text?.toString().orEmpty()
                            // 有备注时主名为备注、第二行为「昵称: xxx」，无备注时主名为昵称、隐藏第二行
                            val remark = FriendUtils.getRemarkName(uid)
                            // The remark is read again inside the callback, so a remark that
                            // changed while the request was in flight is still applied.
                            if (!remark.isNullOrEmpty()) {
                                tvNickname.text = remark
                                tvAlias?.let {
                                    it.text = "昵称: $nickRaw"
                                    it.setTextColor(android.graphics.Color.parseColor("#999999"))
                                    it.visibility = View.VISIBLE
                                }
                            } else {
                                tvNickname.text = nickRaw
                                tvAlias?.visibility = View.GONE
                            }

                            // 更新头像
                            val face = data?.faceURL
                            // The image avatar is used only for a non-blank faceURL. clipToOutline
                            // lets the view's rounded outline clip both the loaded picture and the
                            // placeholder shown while it loads.
                            if (!face.isNullOrBlank()) {
                                try {
                                    imageAvatar.clipToOutline = true
                                    val req = ImageRequest.Builder(imageAvatar.context).data(face).target(imageAvatar)
                                        .placeholder(R.drawable.round_rect_placeholder).build()
                                    Coil.imageLoader(imageAvatar.context).enqueue(req)
                                    imageAvatar.visibility = View.VISIBLE
                                    tvAvatarText.visibility = View.GONE
                                } catch (e: Exception) {
                                    showUserTextAvatar(tvAvatarText, imageAvatar, nick ?: "")
                                }
                            } else {
                                showUserTextAvatar(tvAvatarText, imageAvatar, nick ?: "")
                            }
                        }
                    }
                }, conversationType, uid)
            } catch (e: Exception) {
                val fallbackName = tvNickname.text?.toString().orEmpty()
                showUserTextAvatar(tvAvatarText, imageAvatar, fallbackName)
            }
        } else {
            val fallbackName = tvNickname.text?.toString().orEmpty()
            showUserTextAvatar(tvAvatarText, imageAvatar, fallbackName)
        }
    }

    /**
     * Shows the first character of the trimmed name, uppercased. For example "  bob" gives "B",
     * and an empty or all-space name gives "?". The image view is hidden so only the letter is
     * visible.
     */
    private fun showUserTextAvatar(tv: TextView, iv: ImageView, displayName: String) {
        iv.visibility = View.GONE
        tv.visibility = View.VISIBLE
        val first = displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        tv.text = first
    }

    /**
     * Opens the friend picker for a new group with this chat's peer already selected. Confirm
     * needs at least two selected IDs, so the user must pick one more person; showGroupNameDialog
     * and doCreateGroup then finish the flow. The login ID and the peer ID must both be non-blank,
     * or a toast ends the flow.
     */
    fun startCreateGroupFlowWithDefaultPeer() {
        val currentUserID = OpenIMInitializer.getLoginUserID()
        val defaultPeer = peerUserID
        if (defaultPeer.isBlank() || currentUserID.isBlank()) {
            ToastUtils.showToast(this, "无法创建群聊：用户信息缺失")
            return
        }

        // 设置已选择的好友ID列表，默认包含当前对话的peerUserID
        val selectedFriendIds = linkedSetOf<String>().apply {
            // A LinkedHashSet keeps the peer first and ignores duplicates. Its order carries
            // through to the avatar row in the name dialog.
            add(defaultPeer)
        }

        // 创建BottomSheetDialog
        val bottomSheetDialog = BottomSheetDialog(this)
        val bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_friend_selector, null)
        bottomSheetDialog.setContentView(bottomSheetView)

        // 配置BottomSheet的行为
        bottomSheetDialog.setOnShowListener {
            val bottomSheet = bottomSheetDialog.findViewById<android.widget.FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.isFitToContents = true
                behavior.skipCollapsed = true
                // peekHeight is 90% of the screen height, so 2160 px gives 1944. With
                // skipCollapsed set, the sheet opens straight into STATE_EXPANDED.
                val peekHeight = (resources.displayMetrics.heightPixels * 0.9f).toInt()
                behavior.peekHeight = peekHeight
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // 获取BottomSheet中的视图
        val editFriendSearch = bottomSheetView.findViewById<EditText>(R.id.editFriendSearch)
        val recyclerFriends = bottomSheetView.findViewById<RecyclerView>(R.id.recyclerFriends)
        val progressLoading = bottomSheetView.findViewById<ProgressBar>(R.id.progressLoading)
        val textEmpty = bottomSheetView.findViewById<TextView>(R.id.textEmpty)
        val btnCancel = bottomSheetView.findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = bottomSheetView.findViewById<Button>(R.id.btnConfirm)
        val textSelectedCount = bottomSheetView.findViewById<TextView>(R.id.textSelectedCount)

        // 初始化数据
        val friends = FriendUtils.getFriendsCache().toMutableList()
        val filteredFriends = mutableListOf<Friend>()
        // Passed to PeerFriendAdapter together with the UserApi service, so mutual-friend answers
        // for an account can live for as long as this sheet is open.
        val mutualCache = mutableMapOf<String, Boolean>() // 用于缓存互关状态
        val api = RetrofitClient.createService(UserApi::class.java)

        // 将当前登录用户的 Token 同步到 RetrofitClient
        UserManager.getCurrentUser(this)?.token.orEmpty().takeIf { it.isNotEmpty() }
            ?.let { RetrofitClient.setUserToken(it) }

        // 设置RecyclerView
        recyclerFriends.layoutManager = LinearLayoutManager(this)

        // 创建适配器
        val adapter = PeerFriendAdapter(
            activity = this,
            friends = filteredFriends,
            selectedFriendIds = selectedFriendIds,
            selectedTextView = textSelectedCount,
            confirmButton = btnConfirm,
            activityInstance = this,
            mutualCache = mutualCache,
            api = api
        )
        // Stable IDs, no item animator and a fixed size keep the frequent notifyDataSetChanged
        // refreshes from animating rows or resizing the RecyclerView.
        adapter.setHasStableIds(true)
        recyclerFriends.adapter = adapter
        recyclerFriends.itemAnimator = null
        recyclerFriends.setHasFixedSize(true)

        // 检查缓存是否为空
        val friendsCache = FriendUtils.getFriendsCache()
        val friendApi = RetrofitClient.createService(FriendApi::class.java)

        // With a non-empty cache the list shows at once, and getFriendList still runs to refresh
        // it. With an empty cache only the spinner shows until FriendsLoadCallback fills the
        // lists.
        if (friendsCache.isNotEmpty()) {
            // 使用缓存数据显示
            friends.clear()
            friends.addAll(friendsCache)
            progressLoading.visibility = View.GONE
            textEmpty.visibility = if (friends.isEmpty()) View.VISIBLE else View.GONE

            // 应用过滤（默认不搜索）
            applyFilter(filteredFriends, friends, textEmpty, adapter, "")

            // 调用getFriendList获取最新数据
            friendApi.getFriendList().enqueue(FriendsRefreshCallback(friends, editFriendSearch, filteredFriends, textEmpty, adapter))
        } else {
            // 缓存为空，显示加载状态
            progressLoading.visibility = View.VISIBLE
            textEmpty.visibility = View.GONE

            // 调用getFriendList
            friendApi.getFriendList().enqueue(FriendsLoadCallback(progressLoading, friends, filteredFriends, textEmpty, adapter))
        }

        // 更新选择状态
        updateSelectedText(textSelectedCount, selectedFriendIds.size)
        // With only the preselected peer the count is 1, so confirm starts disabled.
        btnConfirm.isEnabled = selectedFriendIds.size >= 2

        // 设置搜索监听
        editFriendSearch.addTextChangedListener(FriendSearchWatcher(filteredFriends, friends, textEmpty, adapter))

        // 设置按钮监听
        btnCancel.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        btnConfirm.setOnClickListener {
            // Checked again at click time, so the minimum of two selected IDs holds before the
            // name dialog opens, whatever has changed the button state since.
            if (selectedFriendIds.size < 2) {
                ToastUtils.showToast(this, "至少选择2位好友")
                return@setOnClickListener
            }
            bottomSheetDialog.dismiss()
            // 弹出群名称对话框
            showGroupNameDialog(selectedFriendIds.toList())
        }

        // 显示BottomSheet
        bottomSheetDialog.show()
    }


    /**
     * One avatar in the name dialog: an image URL, or null to draw the letter bitmap instead.
     */
    private data class AvatarSource(val url: String?, val letter: String)

    /**
     * Letters are uppercased, digits are kept, and any other first character is returned as it is.
     * A null, empty or all-space name gives "?".
     */
    private fun firstDisplayChar(name: String?): String {
        if (name.isNullOrEmpty()) return "?"
        val trimmed = name!!.trim()
        if (trimmed.isEmpty()) return "?"
        val ch = trimmed.first()
        return when {
            Character.isLetter(ch) -> ch.toString().uppercase()
            Character.isDigit(ch) -> ch.toString()
            else -> trimmed.substring(0, 1)
        }
    }

    /**
     * Draws a light grey disc filling the square and one centred white letter at half the size;
     * for example, size 120 gives a 60 px glyph. An empty letter is drawn as "?".
     */
    private fun buildLetterBitmap(size: Int, letter: String): Bitmap {
        val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val circlePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#EEEEEE")
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circlePaint)

        val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = size * 0.5f
            textAlign = android.graphics.Paint.Align.CENTER
        }
        val fm = textPaint.fontMetrics
        val x = size / 2f
        // ascent is negative and descent positive, so subtracting their average moves the baseline
        // below the centre by half the glyph height, which centres the letter vertically.
        val y = size / 2f - (fm.ascent + fm.descent) / 2f
        val letterToDraw = if (letter.isNotEmpty()) letter.substring(0, 1) else "?"
        canvas.drawText(letterToDraw, x, y, textPaint)
        return bitmap
    }

    /**
     * Builds the whole dialog in code. It holds a title, a horizontally scrolling row of
     * overlapping avatars (the current user first, then each selected ID once), a 12-character
     * name field and a create button. An empty name is replaced by buildGroupNameFromMembers.
     */
    private fun showGroupNameDialog(selectedUserIds: List<String>) {
        val dialog = android.app.Dialog(this)

        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)

        // A transparent window background lets the CardView's rounded corners and shadow show in
        // place of the default dialog frame.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        val content = android.widget.LinearLayout(this)
        content.orientation = android.widget.LinearLayout.VERTICAL
        val pad = (16 * content.resources.displayMetrics.density).toInt()
        content.setPadding(pad, pad, pad, pad)

        val title = android.widget.TextView(this)
        title.text = "请填写群名称"
        title.setTextColor(android.graphics.Color.BLACK)
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f)

        val scroll = android.widget.HorizontalScrollView(this)
        scroll.isHorizontalScrollBarEnabled = false
        val scrollLp = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            dp(48f)
        )
        scrollLp.topMargin = dp(10f)
        scrollLp.bottomMargin = dp(10f)
        scroll.layoutParams = scrollLp

        val avatarRow = android.widget.LinearLayout(this)
        avatarRow.orientation = android.widget.LinearLayout.HORIZONTAL
        avatarRow.layoutParams = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT
        )
        avatarRow.gravity = android.view.Gravity.CENTER_VERTICAL or android.view.Gravity.START
        avatarRow.clipToPadding = false

        // distinct() drops repeated IDs so no avatar is drawn twice. The current user is added
        // separately below, not taken from this list.
        val unique = selectedUserIds.distinct()
        // dp rounds the density-scaled value. At density 2.625, dp(40f) is 105 + 0.5 = 105.5,
        // which truncates to 105 px.
        val avatarSize = dp(40f)
        // A negative left margin of 12dp pulls each avatar over the previous one. With 40dp
        // avatars, each extra avatar adds 28dp to the row width.
        val overlap = -dp(12f)

        // GIF avatars are skipped and fall back to the letter bitmap
        val sources = mutableListOf<AvatarSource>()
        val me = UserManager.getCurrentUser(this)
        // URLs ending in .gif, in any letter case, count as absent and fall back to the letter
        // bitmap.
        val meUrl = me?.faceURL?.trim()?.takeIf {
            it.isNotBlank() && !it.lowercase().endsWith(".gif")
        }
        val meName = PinyinUtils.getDisplayName(me?.username ?: "", null)
        sources.add(AvatarSource(url = meUrl, letter = firstDisplayChar(meName)))

        unique.forEach { uid ->
            val friend = FriendUtils.findFriendByUserID(uid)
            val url = friend?.friendUser?.faceURL?.trim()?.takeIf {
                it.isNotBlank() && !it.lowercase().endsWith(".gif")
            }
            val name = PinyinUtils.getDisplayName(friend?.friendUser?.nickname ?: friend?.friendUser?.userID ?: "", null)
            sources.add(AvatarSource(url = url, letter = firstDisplayChar(name)))
        }

        sources.forEachIndexed { index, src ->
            val iv = android.widget.ImageView(this)
            val lp = android.widget.LinearLayout.LayoutParams(avatarSize, avatarSize)
            // The first avatar has no overlap. translationZ grows with the index, so each later
            // avatar is drawn above the one it overlaps.
            lp.leftMargin = if (index == 0) 0 else overlap
            lp.gravity = android.view.Gravity.CENTER_VERTICAL
            iv.layoutParams = lp
            iv.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            iv.setImageResource(R.drawable.bg_avatar_placeholder)
            iv.translationZ = index.toFloat()

            val ring = android.graphics.drawable.GradientDrawable()
            ring.cornerRadius = avatarSize / 2f
            ring.setColor(android.graphics.Color.WHITE)
            ring.setStroke(dp(1f), android.graphics.Color.WHITE)
            iv.background = ring
            // The 1dp padding over a white rounded background forms the thin white ring around
            // each picture.
            iv.setPadding(dp(1f), dp(1f), dp(1f), dp(1f))

            val url = src.url
            if (!url.isNullOrEmpty()) {
                iv.load(url) {
                    transformations(coil.transform.CircleCropTransformation())
                    size(avatarSize, avatarSize)
                }
            } else {
                val bmp = buildLetterBitmap(avatarSize, src.letter)
                iv.setImageBitmap(bmp)
            }

            avatarRow.addView(iv)
        }
        scroll.addView(avatarRow)

        val editText = android.widget.EditText(this)
        editText.hint = "请输入群名称"
        editText.setText("")
        editText.setTextColor(android.graphics.Color.BLACK)
        editText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
        // LengthFilter stops typing at 12 characters. truncateToLength also cuts the final name to
        // 12, including the generated default.
        editText.filters = arrayOf(android.text.InputFilter.LengthFilter(12))
        val bg = android.graphics.drawable.GradientDrawable()
        bg.cornerRadius = dp(10f).toFloat()
        bg.setColor(android.graphics.Color.parseColor("#F5F5F5"))
        bg.setStroke(dp(1f), android.graphics.Color.parseColor("#DDDDDD"))
        editText.background = bg
        val ipad = dp(12f)
        editText.setPadding(ipad, ipad, ipad, ipad)

        val btn = android.widget.Button(this)
        btn.text = "创建群聊"
        btn.setTextColor(android.graphics.Color.WHITE)
        val btnBg = android.graphics.drawable.GradientDrawable()
        btnBg.cornerRadius = dp(10f).toFloat()
        btnBg.setColor(android.graphics.Color.parseColor("#4CAF50"))
        btn.background = btnBg
        val btnLp = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        )
        btnLp.topMargin = dp(12f)
        btn.layoutParams = btnLp
        btn.setOnClickListener {
            val inputName = editText.text?.toString()?.trim().orEmpty()
            // Example: a blank field gives the generated default name, while typing "  Team  "
            // gives "Team" after trimming.
            val finalName = if (inputName.isEmpty()) {
                buildGroupNameFromMembers(selectedUserIds)
            } else {
                truncateToLength(inputName, 12)
            }
            // The button is disabled and relabelled before the dialog closes, so a second tap
            // cannot start a second createGroup call.
            btn.isEnabled = false
            btn.text = "正在创建群聊"
            dialog.dismiss()
            doCreateGroup(selectedUserIds, finalName)
        }

        content.addView(title)
        content.addView(scroll)
        content.addView(editText)
        content.addView(btn)

        val card = androidx.cardview.widget.CardView(this).apply {
            radius = 14f * resources.displayMetrics.density
            cardElevation = 8f * resources.displayMetrics.density
            setCardBackgroundColor(android.graphics.Color.WHITE)
            useCompatPadding = true
            val lp = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt()
            )
            layoutParams = lp
            setContentPadding(
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt()
            )
            addView(content)
        }

        dialog.setContentView(card)

        // The window width is 88% of the screen, so 1080 px gives 950 px. The height wraps the
        // card.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.88).toInt(),
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

    internal fun updateSelectedText(tv: TextView, count: Int) {
        tv.text = "已选择 $count 人"
    }

    /**
     * Joins the current username (or the login ID) and the peer's title (or peer ID) with "、".
     */
    private fun buildDefaultGroupName(): String {
        val peerName = conversationTitle?.takeIf { it.isNotBlank() } ?: peerUserID
        val me = UserManager.getCurrentUser(this)?.username ?: OpenIMInitializer.getLoginUserID()
        return "${me}、${peerName}"
    }

    /**
     * Counts distinct IDs only. For example, name "Lin" with IDs [a, b, b] gives "Lin与2个朋友", 9
     * characters, and longer results are cut to 12. A blank display name falls back to the
     * account, then to "我".
     */
    private fun buildGroupNameFromMembers(memberIds: List<String>): String {
        val me = UserManager.getCurrentUser(this)
        val meName = PinyinUtils.getDisplayName(me?.username ?: "", null).ifBlank { me?.account ?: "我" }
        val totalPeople = memberIds.distinct().size
        return truncateToLength("${meName}与${totalPeople}个朋友", 12)
    }

    /**
     * Cuts by string length, so "abcdefghijklmn" with maxLen 12 gives "abcdefghijkl". A string of
     * 12 or fewer characters is returned unchanged.
     */
    private fun truncateToLength(s: String, maxLen: Int): String {
        return if (s.length <= maxLen) s else s.substring(0, maxLen)
    }

    /**
     * Creates the group with the login user as owner and the given IDs as members, setting group
     * type 2 and applyMemberFriend 1. Under the convention in showGroupInfoCard, the 1 means
     * member-to-member friend adding starts off. The setters sit in try/catch, so a throwing
     * setter still lets the request go ahead.
     */
    private fun doCreateGroup(memberIds: List<String>, groupName: String) {
        val groupInfo = GroupInfo().apply {
            try {
                setGroupName(groupName)
                setGroupType(2)
                setApplyMemberFriend(1)
            } catch (_: Throwable) {
            }
        }
        val ownerUserID = OpenIMInitializer.getLoginUserID()
        OpenIMInitializer.createGroup(
            memberIds,
            emptyList(),
            groupInfo,
            ownerUserID,
            object : OnBase<GroupInfo> {
                override fun onError(code: Int, error: String?) {
                    ToastUtils.showToast(this@ConversationSettingsActivity, "创建群失败：${error ?: code}")
                }
                override fun onSuccess(data: GroupInfo) {
                    ToastUtils.showToast(this@ConversationSettingsActivity, "群聊创建成功")
                    // The new group's ID also serves as its conversation ID for ChatActivity, with
                    // type 3 and the group name, which defaults to "群聊".
                    // lastSelectedConversationID is set before the chat opens. Without a group ID
                    // no chat is opened, though the success toast still shows.
                    val gid = try { data.groupID } catch (_: Throwable) { null }
                    try {
                        val gname = try { data.groupName } catch (_: Throwable) { null } ?: "群聊"
                        val safeGid = gid.orEmpty()
                        if (safeGid.isNotEmpty()) {
                            val convId = safeGid
                            val intent = android.content.Intent(this@ConversationSettingsActivity, ChatActivity::class.java)
                            intent.putExtra("conversation_id", convId)
                            intent.putExtra("conversation_title", gname)
                            intent.putExtra("conversation_type", 3)
                            intent.putExtra("group_id", safeGid)
                            try {
                                com.example.dkchat.im.ConversationEvents.lastSelectedConversationID = convId
                            } catch (_: Exception) {
                            }
                            startActivity(intent)
                        }
                    } catch (_: Exception) {
                    }
                    lifecycleScope.launch {
                    }
                }
            }
        )
    }

    /**
     * Delegates to OpenIMInitializer.composeGroupAvatar with this activity as context. Because it
     * is a suspend function, it can only be called from a coroutine.
     */
    private suspend fun composeGroupAvatar(memberIds: List<String>): File? {
        return OpenIMInitializer.composeGroupAvatar(this, memberIds)
    }

    /**
     * Returns before wiring anything when there is no conversation ID. The switches start disabled
     * and come back only when getConversation answers, on success or error, so the user cannot
     * toggle before the real state is shown.
     */
    private fun setupCommonSettings() {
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

        switchMute.isEnabled = false
        switchPin.isEnabled = false
        containerGroupMute.visibility = View.GONE
        containerApplyMemberFriend.visibility = View.GONE

        // Group conversations are addressed by group ID, others by the peer's user ID
        val sourceID = if (conversationType == GROUP_CONVERSATION_TYPE) groupID else peerUserID
        // sourceID is the group ID for type 3 and the peer user ID otherwise. When it is empty the
        // fetch is skipped and the switches stay disabled, although the listeners below are still
        // attached.
        if (sourceID.isEmpty()) {
            FileLogger.w(TAG, "初始化会话设置缺少 sourceID，sessionType=$conversationType, cid=$cid")
        } else {
            OpenIMInitializer.getConversation(object : OnBase<ConversationInfo> {
                override fun onError(code: Int, error: String?) {
                    runOnUiThread {
                        FileLogger.e(TAG, "获取会话信息失败: code=$code, error=$error")
                        switchMute.isEnabled = true
                        switchPin.isEnabled = true
                    }
                }

                override fun onSuccess(info: ConversationInfo?) {
                    runOnUiThread {
                        // recvMsgOpt 1 or 2 both show as muted, and 0 or null as not muted. The
                        // flag is raised around the assignment so the listener below ignores this
                        // programmatic change.
                        val recvMsgOpt = info?.recvMsgOpt ?: 0
                        initializingMute = true
                        switchMute.isChecked = (recvMsgOpt == 1 || recvMsgOpt == 2)
                        initializingMute = false

                        val isPinned = info?.isPinned ?: false
                        initializingPin = true
                        switchPin.isChecked = isPinned
                        initializingPin = false

                        // The ex JSON of the conversation decides whether a background thumbnail
                        // or the arrow is shown.
                        updateBackgroundThumbnail(info?.ex, imageChatBackgroundThumb, imageChatBackgroundArrow)
                        switchMute.isEnabled = true
                        switchPin.isEnabled = true
                    }
                }
            }, conversationType, sourceID)
        }

        // Disables the switch until MuteSwitchCallback answers. Turning it on sends opt 2 and off
        // sends 0, so a stored 1 shows as checked but becomes 2 after toggling off and on.
        switchMute.setOnCheckedChangeListener { _, isChecked ->
            if (initializingMute) return@setOnCheckedChangeListener
            switchMute.isEnabled = false
            val opt = if (isChecked) 2 else 0
            OpenIMInitializer.setConversationRecvOpt(cid, opt, conversationType, sourceID, MuteSwitchCallback(this, switchMute, isChecked))
        }

        // Pinning follows the same pattern: the switch stays disabled until PinSwitchCallback
        // answers, and the requested state travels with the callback.
        switchPin.setOnCheckedChangeListener { _, isChecked ->
            if (initializingPin) return@setOnCheckedChangeListener
            switchPin.isEnabled = false
            OpenIMInitializer.setConversationPinned(cid, isChecked, conversationType, sourceID, PinSwitchCallback(this, switchPin, isChecked))
        }

        // Same confirm-then-clear flow as actionClear. On success history_cleared is put on the
        // result, so the caller sees the change.
        findViewById<View>(R.id.containerClearHistory).setOnClickListener {
            // Nothing is cleared until the positive button. ClearHistoryCallback receives both the
            // source ID and the conversation ID.
            val title = conversationTitle ?: "该聊天"
            AlertDialog.Builder(this)
                .setTitle("清空消息")
                .setMessage("确定要清空与\"$title\"的所有聊天消息吗？此操作不可恢复！")
                .setPositiveButton("确定清空") { _, _ ->
                    OpenIMInitializer.clearConversationAndDeleteAllMsg(cid, ClearHistoryCallback(this, sourceID, cid))
                }
                .setNegativeButton("取消", null)
                .show()
        }

        // The IDs are read again at click time rather than taken from the setup values, so a
        // groupID or peerUserID set after setup is used. BackgroundCallback receives the
        // conversation info fetched for them.
        containerChatBackground.setOnClickListener {
            val currentConversationId = conversationId
            if (currentConversationId.isNullOrBlank()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "会话ID为空，无法处理背景")
                return@setOnClickListener
            }

            val cidForOps = currentConversationId
            val sourceID = if (conversationType == GROUP_CONVERSATION_TYPE) groupID else peerUserID
            if (sourceID.isBlank()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "源ID为空，无法处理背景")
                return@setOnClickListener
            }

            OpenIMInitializer.getConversation(BackgroundCallback(this, cidForOps, sourceID), conversationType, sourceID)
        }

        // The report row in the settings list is hidden for every type; reporting goes through
        // actionReport in setupBottomActions.
        containerReportGroup.visibility = View.GONE

        if (conversationType == GROUP_CONVERSATION_TYPE) {
            containerSaveToContacts.visibility = View.VISIBLE
        } else {
            containerSaveToContacts.visibility = View.GONE
        }

        // The target ID falls back from groupInfo to groupID to conversationId. When all three are
        // empty, a toast replaces the save.
        containerSaveToContacts.setOnClickListener {
            val targetGroupId = groupInfo?.groupID ?: groupID.ifEmpty { conversationId.orEmpty() }

            if (targetGroupId.isEmpty()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "群信息未加载，稍后重试")
                return@setOnClickListener
            }

            // The save runs on IO; GroupSaveCoroutine switches to the main thread for its toasts.
            lifecycleScope.launch(Dispatchers.IO) {
                GroupSaveCoroutine(targetGroupId, this@ConversationSettingsActivity).save()
            }
        }

        // The group mute listener is attached only for a group with a known ID.
        // initializingGroupMute, raised in getGroupInfo, keeps the initial status sync from
        // calling changeGroupMute.
        if (conversationType == GROUP_CONVERSATION_TYPE && groupID.isNotEmpty()) {
            switchGroupMute.setOnCheckedChangeListener { _, isChecked ->
                if (initializingGroupMute) return@setOnCheckedChangeListener
                switchGroupMute.isEnabled = false
                OpenIMInitializer.changeGroupMute(GroupMuteCallback(this, switchGroupMute, isChecked), groupID, isChecked)
            }
        }
    }

    /**
     * Recomputes visibility and rebinds listeners on each call, using groupInfo, isInGroup and
     * currentUserID as they are at that moment. initUI calls it before groupInfo loads, so isOwner
     * is false and the label reads "退出". getGroupInfo and updateGroupInfoUI call it again to
     * correct that.
     */
    private fun setupBottomActions() {
        val containerRow = findViewById<View>(R.id.bottomActionsRow)
        val actionDismiss = findViewById<TextView>(R.id.actionDismissGroup)
        val actionClear = findViewById<View>(R.id.actionClearHistory)
        val containerClearHistory = findViewById<View>(R.id.containerClearHistory)
        val actionReport = findViewById<View>(R.id.actionReportGroup)
        val actionUserInfo = findViewById<View>(R.id.actionUserInfo)

        // The matching rows in the settings list are hidden, so these actions appear only once, in
        // the bottom row.
        containerClearHistory?.visibility = View.GONE
        findViewById<View>(R.id.containerDismissGroup)?.visibility = View.GONE
        findViewById<View>(R.id.containerQuitGroup)?.visibility = View.GONE
        findViewById<View>(R.id.containerReportGroup)?.visibility = View.GONE

        val ownerId = groupInfo?.ownerUserID
        // Owner means a non-empty ownerUserID equal to currentUserID. Without a loaded groupInfo
        // this is false.
        val isOwner = !ownerId.isNullOrEmpty() && ownerId == currentUserID

        if (conversationType == GROUP_CONVERSATION_TYPE) {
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

        // actionClear is made visible on every branch above, so this always resolves to VISIBLE.
        containerRow.visibility = if (actionClear.visibility == View.VISIBLE || actionReport.visibility == View.VISIBLE || actionDismiss.visibility == View.VISIBLE || actionUserInfo.visibility == View.VISIBLE) View.VISIBLE else View.GONE

        // Captured at call time, so these handlers keep the IDs from this call until the next call
        // rebinds them.
        val cidForOps = conversationId.orEmpty()
        val sourceID = if (conversationType == GROUP_CONVERSATION_TYPE) groupID else peerUserID

        actionClear.setOnClickListener {
            val title = conversationTitle ?: "该聊天"
            AlertDialog.Builder(this)
                .setTitle("清空消息")
                .setMessage("确定要清空与\"$title\"的所有聊天消息吗？此操作不可恢复！")
                .setPositiveButton("确定清空") { _, _ ->
                    OpenIMInitializer.clearConversationAndDeleteAllMsg(cidForOps, ClearHistoryCallback(this, sourceID, cidForOps))
                }
                .setNegativeButton("取消", null)
                .show()
        }

        actionReport.setOnClickListener {
            // The report name falls back from the group name to the title and then to the ID
            // itself.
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
            // Only the loaded groupInfo's ID is used here, so dismissing or quitting before
            // getGroupInfo succeeds shows the invalid-ID toast.
            val targetGroupId = groupInfo?.groupID.orEmpty()
            if (targetGroupId.isEmpty()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "群ID无效，无法操作")
                return@setOnClickListener
            }

            // isOwner was captured when this binding was made. Owners get dismissGroup and
            // everyone else gets quitGroup, each with its own callback holding the group ID.
            if (isOwner) {
                AlertDialog.Builder(this)
                    .setTitle("确认解散群聊")
                    .setMessage("解散后所有成员将无法继续聊天，且聊天记录可能无法恢复。确定要解散该群吗？")
                    .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton("解散") { dialog, _ ->
                        dialog.dismiss()
                        // exit_to_list tells the caller the group was dismissed before this
                        // screen closes. The quit path below does the same.
                        OpenIMInitializer.dismissGroup(LeaveGroupCallback(this, targetGroupId), targetGroupId)
                    }
                    .show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle("确认退出群聊")
                    .setMessage("退出后将不再接收本群消息。确定要退出该群吗？")
                    .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton("退出") { dialog, _ ->
                        dialog.dismiss()
                        OpenIMInitializer.quitGroup(ExitGroupCallback(this, targetGroupId), targetGroupId)
                    }
                    .show()
            }
        }

        actionUserInfo.setOnClickListener {
            val uid = peerUserID
            // The peer ID is passed as extra_account to the user details screen; an empty ID shows
            // a toast instead.
            if (uid.isNullOrEmpty()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "用户ID缺失，无法查看详情")
                return@setOnClickListener
            }
            val intent = Intent(this@ConversationSettingsActivity, com.example.dkchat.UserInfoActivity::class.java)
            intent.putExtra("extra_account", uid)
            startActivity(intent)
        }
    }


    /**
     * Runs after onCreate and on every return to the screen. The conversation switches are fetched
     * again, and for groups getGroupInfo reruns, which reapplies the bottom actions, switch states
     * and member grid.
     */
    override fun onResume() {
        super.onResume()
        // 每次页面显示时都重新获取状态，确保显示最新状态
        refreshConversationStates()
        try {
            if (conversationType == GROUP_CONVERSATION_TYPE && groupID.isNotEmpty()) {
                getGroupInfo(groupID)
            }
        } catch (_: Throwable) { }
    }
//-----------------------------以下为聊天背景----------------------------------------------
    private val MEDIA_PERMISSION_REQUEST_CODE = 2201

    /**
     * Only the background-picker request code is handled here. Only the first result is checked
     * because exactly one permission is requested.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == MEDIA_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePickerForBackground()
            } else {
                ToastUtils.showToast(this, "需要相册权限才能选择图片")
            }
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // 选择图片并上传背景图
    internal fun checkAndOpenImagePickerForBackground() {
        // The permission check runs inside the block passed to
        // PermissionPurposeDialog.showIfNeeded for the MEDIA type with the tag "background".
        PermissionPurposeDialog.showIfNeeded(
            this,
            PermissionPurposeDialog.PermissionType.MEDIA,
            "background"
        ) {
            // From TIRAMISU on, the picker opens without asking for READ_EXTERNAL_STORAGE. Older
            // versions request it and continue in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                openImagePickerForBackground()
            } else {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    openImagePickerForBackground()
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        MEDIA_PERMISSION_REQUEST_CODE
                    )
                }
            }
        }
    }

    /**
     * Opens a single-image gallery with Coil as the image engine. pauseRequests and resumeRequests
     * do nothing, so Coil requests keep running while the grid scrolls. A throw while building the
     * selector is logged and shown as a toast.
     */
    private fun openImagePickerForBackground() {
        try {
            PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(object : ImageEngine {
                    override fun loadImage(context: Context, url: String, imageView: ImageView) {
                        Coil.imageLoader(context)
                            .enqueue(ImageRequest.Builder(context).data(url).target(imageView).build())
                    }

                    override fun loadImage(
                        context: Context,
                        imageView: ImageView,
                        url: String,
                        maxWidth: Int,
                        maxHeight: Int
                    ) {
                        Coil.imageLoader(context)
                            .enqueue(
                                ImageRequest.Builder(context).data(url).size(maxWidth, maxHeight)
                                    .target(imageView).build()
                            )
                    }

                    override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) {
                        Coil.imageLoader(context)
                            .enqueue(ImageRequest.Builder(context).data(url).target(imageView).build())
                    }

                    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
                        Coil.imageLoader(context)
                            .enqueue(ImageRequest.Builder(context).data(url).target(imageView).build())
                    }

                    override fun pauseRequests(context: Context) {}

                    override fun resumeRequests(context: Context) {}
                })
                .setMaxSelectNum(1)
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setSelectMaxFileSize(1024L * 1024)
                .setCompressEngine(object : CompressFileEngine {
                    // Returns each source URI string as its own key with a null result, which
                    // leaves the picked media uncompressed.
                    override fun onStartCompress(
                        context: Context,
                        source: ArrayList<Uri>,
                        call: OnKeyValueResultCallbackListener
                    ) {
                        // 不压缩，直接使用原图
                        source.forEach { call.onCallback(it.toString(), null) }
                    }
                })
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: ArrayList<LocalMedia>) {
                        // Only the first pick is used. compressPath is taken only when the
                        // selector marked the media as compressed; otherwise availablePath is
                        // used.
                        result.firstOrNull()?.let { media ->
                            val uploadPath =
                                if (media.isCompressed) media.compressPath else media.availablePath
                            uploadBackground(uploadPath)
                        }
                    }

                    override fun onCancel() {}
                })
        } catch (e: Exception) {
            FileLogger.e(TAG, "打开图片选择器失败: ${e.message}")
            ToastUtils.showToast(this, "无法打开相册")
        }
    }

    /**
     * An empty path does nothing. The non-cancelable dialog is shown first and handed to
     * uploadBackgroundTask, which runs in lifecycleScope and so is cancelled with the activity.
     * Nothing here dismisses the dialog.
     */
    private fun uploadBackground(path: String) {
        if (path.isEmpty()) return
        val progressDialog = ProgressDialog(this).apply {
            setMessage("正在上传背景...")
            setCancelable(false)
            show()
        }
        lifecycleScope.launch {
            uploadBackgroundTask(path, this@ConversationSettingsActivity, progressDialog)
        }
    }

    /**
     * Writes the URL under the ex key chatBackground for this conversation. On success the
     * thumbnail is redrawn from a JSON string of the same shape parseChatBackgroundUrl reads,
     * without fetching the conversation again.
     */
    internal fun updateConversationBackground(url: String) {
        val convId = conversationId ?: return
        val type = conversationType
        val sourceID = if (type == GROUP_CONVERSATION_TYPE) groupID else peerUserID

        OpenIMInitializer.updateConversationEx(
            convId,
            type,
            sourceID,
            "chatBackground",
            url
        ) { success ->
            runOnUiThread {
                if (success) {
                    ToastUtils.showToast(this, "聊天背景已设置")
                    val thumb = findViewById<ImageView>(R.id.imageChatBackgroundThumb)
                    val arrow = findViewById<ImageView>(R.id.imageChatBackgroundArrow)
                    updateBackgroundThumbnail("{\"chatBackground\":\"$url\"}", thumb, arrow)
                } else {
                    ToastUtils.showToast(this, "设置聊天背景失败")
                }
            }
        }
    }

//---------------------------------------以上为聊天背景结束-----------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PictureSelector 使用回调，不再在此处理
    }

    /**
     * 获取图片真实路径（兼容URI）
     */
    private fun getRealPathFromURI(contentUri: Uri): String? {
        // Queries the MediaStore DATA column for the URI. When the cursor is null or has no rows,
        // the URI's own path is returned; any exception is logged and gives null.
        return try {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val cursor: Cursor? = contentResolver.query(contentUri, projection, null, null, null)
            val result =
                cursor?.use {
                    val column_index = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    if (it.moveToFirst()) it.getString(column_index) else null
                }
            result ?: contentUri.path
        } catch (e: Exception) {
            FileLogger.e(TAG, "获取图片真实路径失败: ${e.message}")
            null
        }
    }

    /**
     * Repeats the switch sync from setupCommonSettings. The initializing flags matter most here:
     * onResume runs after the change listeners are attached, so without them any fetched value
     * that differs from the switch would be sent back as a change.
     */
    internal fun refreshConversationStates() {
        val conversationId = conversationId ?: return
        val switchMute = findViewById<Switch>(R.id.switchMute)
        val switchPin = findViewById<Switch>(R.id.switchPin)

        switchMute.isEnabled = false
        switchPin.isEnabled = false

        FileLogger.d(TAG, "刷新会话状态: conversationID=$conversationId")

        val sourceID = if (conversationType == GROUP_CONVERSATION_TYPE) groupID else peerUserID
        // Without a source ID the switches are re-enabled at once rather than left disabled.
        if (sourceID.isEmpty()) {
            FileLogger.w(TAG, "刷新会话状态缺少 sourceID，sessionType=$conversationType")
            switchMute.isEnabled = true
            switchPin.isEnabled = true
            return
        }

        OpenIMInitializer.getConversation(
            object : OnBase<ConversationInfo> {
                override fun onError(code: Int, error: String?) {
                    runOnUiThread {
                        FileLogger.e(TAG, "刷新会话失败: code=$code, error=$error")
                        switchMute.isEnabled = true
                        switchPin.isEnabled = true
                    }
                }

                override fun onSuccess(conversation: ConversationInfo?) {
                    runOnUiThread {
                        val recvMsgOpt = conversation?.recvMsgOpt ?: 0
                        initializingMute = true
                        switchMute.isChecked = (recvMsgOpt == 1 || recvMsgOpt == 2)
                        initializingMute = false

                        val pinned = (conversation?.isPinned == true)
                        initializingPin = true
                        switchPin.isChecked = pinned
                        initializingPin = false

                        // 刷新背景缩略图或箭头（根据 ex 字段）
                        val thumb = findViewById<ImageView>(R.id.imageChatBackgroundThumb)
                        val arrow = findViewById<ImageView>(R.id.imageChatBackgroundArrow)
                        updateBackgroundThumbnail(conversation?.ex, thumb, arrow)

                        switchMute.isEnabled = true
                        switchPin.isEnabled = true
                    }
                }
            },
            conversationType,
            sourceID
        )
    }



    /**
     * Public entry for pushing a fresh GroupInfo. It ignores non-group types; otherwise it stores
     * the info, sets the name, rebuilds the bottom actions and updates the notice preview. It does
     * not touch the member grid, owner controls or switches.
     */
    fun updateGroupInfoUI(newGroupInfo: GroupInfo) {
        FileLogger.d(TAG, "接收到群信息更新: groupName=${newGroupInfo.groupName}")
        if (conversationType != GROUP_CONVERSATION_TYPE) {
            FileLogger.d(TAG, "非群聊会话，忽略群信息更新")
            return
        }
        groupInfo = newGroupInfo
        findViewById<TextView>(R.id.tvGroupName).text = newGroupInfo.groupName ?: "未命名群组"
        
        // 刷新底部操作区
        try { setupBottomActions() } catch (_: Throwable) { }
        // 更新群公告预览
        try {
            val previewView = findViewById<TextView>(R.id.tvGroupAnnouncementPreview)
            val ann = try {
                // The notice is read through getNotification by reflection first and the
                // notification property second; both give "" when null.
                val m = newGroupInfo.javaClass.getMethod("getNotification")
                (m.invoke(newGroupInfo) as? String) ?: (newGroupInfo.notification ?: "")
            } catch (_: Throwable) { newGroupInfo.notification ?: "" }
            val clean = ann.trim()
            if (clean.isNotEmpty()) {
                previewView.text = clean
                previewView.visibility = View.VISIBLE
                // 启用跑马灯滚动
                previewView.isSelected = true
            } else {
                previewView.text = ""
                previewView.visibility = View.INVISIBLE
                previewView.isSelected = false
            }
        } catch (_: Throwable) { }
    }

    // 根据会话 ex 字段更新聊天背景缩略图；没有则显示箭头
    private fun updateBackgroundThumbnail(ex: String?, thumb: ImageView, arrow: ImageView) {
        // A blank or unparseable ex shows the arrow. A URL hides the arrow and loads the thumbnail
        // through Coil, and any exception while doing so falls back to the arrow.
        try {
            val url = parseChatBackgroundUrl(ex)
            FileLogger.i(TAG, "会话背景缩略图解析: ex=${ex ?: "<null>"}, url=${url ?: "<null>"}")
            if (!url.isNullOrBlank()) {
                arrow.visibility = View.GONE
                thumb.visibility = View.VISIBLE
                val loader = Coil.imageLoader(thumb.context)
                val request = ImageRequest.Builder(thumb.context)
                    .data(url)
                    .target(thumb)
                    .build()
                loader.enqueue(request)
            } else {
                thumb.visibility = View.GONE
                arrow.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "更新背景缩略图失败: ${e.message}")
            thumb.visibility = View.GONE
            arrow.visibility = View.VISIBLE
        }
    }

    internal fun parseChatBackgroundUrl(ex: String?): String? {
        if (ex.isNullOrBlank()) return null
        return try {
            val gson = Gson()
            val map = gson.fromJson(ex, java.util.HashMap::class.java) as Map<*, *>
            map["chatBackground"]?.toString()
        } catch (_: Exception) {
            // 兼容直接存URL字符串
            if (ex.startsWith("http://") || ex.startsWith("https://")) ex else null
        }
    }

    /**
     * 获取当前用户ID
     */
    private fun getCurrentUserID() {
        // Any exception leaves currentUserID empty, which makes every later owner check false.
        try {
            currentUserID = OpenIMInitializer.getLoginUserID()
            if (currentUserID.isNotEmpty()) {
                FileLogger.d(TAG, "获取当前用户ID成功: $currentUserID")
            } else {
                FileLogger.w(TAG, "获取当前用户ID为空")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "获取当前用户ID失败: ${e.message}")
            currentUserID = ""
        }
    }

    /**
     * 获取当前用户ID（供适配器使用）
     */
    private fun getCurrentUserIDForAdapter(): String {
        return currentUserID
    }


        // ===== 群组名称修改相关方法 =====
    
    /**
     * 显示编辑群名称弹框
     */
    private fun showEditGroupNameDialog(groupInfo: GroupInfo) {
        // Prefilled with the current name and limited to 30 characters on one line. Blank input is
        // refused with a toast and the dialog stays open; otherwise the trimmed name goes to
        // updateGroupName. The content is wrapped in a CardView on a transparent window.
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
        dialog.window?.requestFeature(android.view.Window.FEATURE_NO_TITLE)
        
        // 设置点击事件
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        
        confirmButton.setOnClickListener {
            val newName = inputView.text.toString().trim()
            if (newName.isNotEmpty()) {
                dialog.dismiss()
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
        // A blocking progress dialog stays up until setGroupInfo answers. The request carries only
        // the group ID and the new name. On success refreshGroupInfo reloads the card, and for
        // group chats the new name is put on the result.
        val dialog = android.app.ProgressDialog(this)
        dialog.setMessage("正在更新群昵称...")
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
                        if (conversationType == GROUP_CONVERSATION_TYPE) {
                            returnIntent.putExtra("updated_group_name", newGroupName)
                            setResult(RESULT_OK, returnIntent)
                        }
                    }
                }
            }
        )
    }

    /**
     * Delegates to the companion updateGroupAnnouncement with this activity as context. Group info
     * is reloaded only on success, and the error text is not used here.
     */
    private fun updateGroupAnnouncementInternal(
        groupID: String,
        announcement: String
    ) {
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
        // Reads group_id from the launch Intent rather than from groupInfo, so the reload targets
        // the group the screen was opened for.
        val groupId = intent.getStringExtra("group_id") ?: ""
        if (conversationType == GROUP_CONVERSATION_TYPE && groupId.isNotEmpty()) {
            getGroupInfo(groupId)
        }
    }
    
    /**
     * 获取群信息
     */
    internal fun getGroupInfo(groupId: String) {
        // An empty ID is logged and nothing is requested.
        if (groupId.isEmpty()) {
            FileLogger.e(TAG, "获取群信息失败：群ID为空")
            return
        }
        
        FileLogger.d(TAG, "开始获取群信息: groupId=$groupId")
        
        // On an error or an empty list, isJoinGroup decides between restoring member actions and
        // non-member mode. On success groupInfo is stored, the switches are synced, and
        // isJoinGroup then gates getGroupMembersList. isJoinGroup errors are ignored, which leaves
        // the screen as it was.
        OpenIMInitializer.getGroupsInfo(
            object : OnBase<List<GroupInfo>> {
                override fun onError(code: Int, error: String?) {
                    FileLogger.e(TAG, "获取群信息失败: code=$code, error=$error")
                    if (conversationType == GROUP_CONVERSATION_TYPE) {
                        // 判断是否是群成员，非群成员进入非群成员模式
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

                override fun onSuccess(data: List<GroupInfo>) {
                    if (data.isNotEmpty()) {
                        groupInfo = data[0]
                        FileLogger.i(TAG, "获取群信息成功: groupName=${groupInfo?.groupName}")
                        // Runs before the membership check, so the owner label and the
                        // dismiss-or-quit choice reflect the freshly loaded owner ID.
                        try { setupBottomActions() } catch (_: Throwable) {}

                        // 同步群消息通知开关状态
                        if (conversationType == GROUP_CONVERSATION_TYPE) {
                            val switch = findViewById<Switch>(R.id.switchGroupMute)
                            // 通过反射读取群状态，status == 3 时开关为开
                            val status = try {
                                (groupInfo?.javaClass?.getMethod("getStatus")?.invoke(groupInfo) as? Int) ?: 0
                            } catch (_: Throwable) { 0 }
                            // A reflection failure or a non-Int status counts as 0, which shows
                            // the switch off. The flag keeps this sync from reaching
                            // changeGroupMute.
                            initializingGroupMute = true
                            switch.isChecked = (status == 3)
                            initializingGroupMute = false

                            // 同步“申请入群需要好友关系”开关：getApplyMemberFriend==0 开，其它关
                            val applyFriend = try {
                                (groupInfo?.javaClass?.getMethod("getApplyMemberFriend")?.invoke(groupInfo) as? Int) ?: 0
                            } catch (_: Throwable) { 0 }
                            // applyMemberFriend 0 shows the switch on and any other value off.
                            // Because a failed read defaults to 0, a failure shows the switch on.
                            val applySwitch = findViewById<Switch>(R.id.switchApplyMemberFriend)
                            initializingApplyMemberFriend = true
                            // applyFriend == 0 表示开启
                            applySwitch.isChecked = (applyFriend == 0)
                            initializingApplyMemberFriend = false
                        }

                        // 判断是否是群成员
                        if (conversationType == GROUP_CONVERSATION_TYPE) {
                            // Prefers the loaded group's own ID and falls back to the group_id
                            // extra.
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
                                            // Members are fetched only after membership is
                                            // confirmed; showGroupMembers then draws the card and
                                            // the grid.
                                            getGroupMembersList()
                                        } else {
                                            enterNonMemberMode()
                                        }
                                    }
                                }
                            })
                        } else {
                            try { setupBottomActions() } catch (_: Throwable) {}
                            // 获取群成员列表
                            getGroupMembersList()
                        }
                    } else {
                        FileLogger.w(TAG, "获取群信息成功但返回数据为空")
                        if (conversationType == GROUP_CONVERSATION_TYPE) {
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
    
    /**
     * Hides group-only UI and most setting rows, keeping the pin row visible and only
     * clear-history in the bottom row. isInGroup becomes false, so a later setupBottomActions
     * keeps the reduced set.
     */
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
    internal fun getGroupMembersList() {
        // Uses the group_id extra, so it fetches members of the group the screen was launched for.
        val groupId = intent.getStringExtra("group_id") ?: ""
        FileLogger.d(TAG, "开始获取群成员列表: groupId=$groupId")
        
        OpenIMInitializer.getGroupMemberList(
            object : OnBase<List<GroupMembersInfo>> {
                override fun onError(code: Int, error: String?) {
                    FileLogger.e(TAG, "获取群成员列表失败: code=$code, error=$error")
                }

                // The list is cleared and refilled in place, so any adapter holding the same list
                // object sees the new contents once it is notified.
                override fun onSuccess(data: List<GroupMembersInfo>) {
                    FileLogger.i(TAG, "获取群成员列表成功: size=${data.size}")
                    groupMembersList.clear()
                    groupMembersList.addAll(data)
                    
                    // 显示群成员
                    showGroupMembers()
                }
            },
            groupId,
            0,
            0,
            // A count of 0 fetches every member, so groups of more than 100 are listed in full.
            0
        )
    }


    /**
     * Called from showGroupMembers after both groupInfo and the member list are present. The
     * member count shown is groupMembersList.size, the size of the fetched list.
     */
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
        if (conversationType != GROUP_CONVERSATION_TYPE) {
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

        // The user is the owner when both IDs are non-empty and equal after trimming; for example
        // ownerUserID "u1 " and currentUserID "u1" still match.
        val isGroupOwner = if (ownerUserIDNullable.isNullOrEmpty() || currentUserID.isNullOrEmpty()) {
            false
        } else {
            ownerUserIDNullable.trim() == currentUserID!!.trim()
        }
        FileLogger.d(TAG, "权限检查结果: isGroupOwner=$isGroupOwner")

        btnEditGroupName.visibility = if (isGroupOwner) View.VISIBLE else View.GONE
        containerTransferOwner.visibility = if (isGroupOwner) View.VISIBLE else View.GONE
        // The group mute and member-friend rows are shown only to the owner, alongside the
        // edit-name button and the transfer row.
        containerGroupMute.visibility = if (isGroupOwner && conversationType == GROUP_CONVERSATION_TYPE) View.VISIBLE else View.GONE
        containerApplyMemberFriend.visibility = if (isGroupOwner && conversationType == GROUP_CONVERSATION_TYPE) View.VISIBLE else View.GONE

        // 通过反射读取群的 applyMemberFriend 值，失败时按 0 处理
        var applyVal = 0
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
            // For a non-owner the flag is raised while the switch is flipped back, so the revert
            // itself does not re-enter this listener.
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
            // The GroupInfo is sent with only the group ID and applyMemberFriend set. The property
            // setter is tried first, and setGroupID by reflection only when that throws.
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

            try {
                // Tries setApplyMemberFriend(int) by reflection, then the declared field
                // applyMemberFriend directly. If both fail, the request goes out without the
                // value.
                gi.javaClass.getMethod("setApplyMemberFriend", Int::class.javaPrimitiveType).invoke(gi, apply)
            } catch (_: Throwable) {
                try {
                    val fld = gi.javaClass.getDeclaredField("applyMemberFriend")
                    fld.isAccessible = true
                    fld.set(gi, apply)
                } catch (_: Throwable) {}
            }

            // ApplyMemberFriendCallback receives the switch, the requested checked state and the
            // value that was sent.
            OpenIMInitializer.setGroupInfo(gi, ApplyMemberFriendCallback(this, switchApplyMemberFriend, isChecked, apply))
        }

        // The dismiss and quit rows stay hidden here; those actions live in the bottom row.
        containerDismissGroup.visibility = View.GONE
        containerQuitGroup.visibility = View.GONE
        if (conversationType != GROUP_CONVERSATION_TYPE) {
            containerGroupMute.visibility = View.GONE
        }
    }

    /**
     * Uses the first character of the group name, uppercased. A null or empty name gives "?".
     */
    private fun showGroupTextAvatar(tvGroupAvatarText: TextView, imageGroupAvatar: ImageView, groupInfo: GroupInfo) {
        imageGroupAvatar.visibility = View.GONE
        tvGroupAvatarText.visibility = View.VISIBLE
        val groupName = groupInfo.groupName ?: "?"
        tvGroupAvatarText.text = groupName.firstOrNull()?.toString()?.uppercase() ?: "?"
    }

    /**
     * Hides the member section for non-group types and whenever members or groupInfo are missing.
     * Otherwise it draws the group card, then builds a new grid adapter and rebinds the expand and
     * collapse buttons.
     */
    private fun showGroupMembers() {
        FileLogger.d(TAG, "准备显示群成员: ${groupMembersList.size}人")
        if (conversationType != GROUP_CONVERSATION_TYPE) {
            findViewById<View>(R.id.groupMembersContainer).visibility = View.GONE
            return
        }

        if (groupMembersList.isEmpty() || groupInfo == null) {
            findViewById<View>(R.id.groupMembersContainer).visibility = View.GONE
            return
        }

        showGroupInfoCard()

        findViewById<View>(R.id.groupMembersContainer).visibility = View.VISIBLE
        val rvGroupMembers = findViewById<RecyclerView>(R.id.rvGroupMembers)
        // Six columns, so singleRowCapacity is 12, two rows. That value is the collapsed limit
        // passed as maxVisibleItems.
        val gridLayoutManager = GridLayoutManager(this, 6)
        rvGroupMembers.layoutManager = gridLayoutManager

        // 折叠状态下最多显示两行
        val singleRowCapacity = gridLayoutManager.spanCount * 2

        // 创建成员适配器
        val adapter = GroupMemberGridAdapter(
            memberList = groupMembersList,
            groupInfo = groupInfo,
            currentUserID = currentUserID,
            onAddMemberClick = { showInviteFriendSelector() },
            onRemoveMemberClick = { member ->
                // 成员回调：群主可移除该成员
                val ownerID = groupInfo?.ownerUserID
                val isOwner = !ownerID.isNullOrEmpty() && ownerID == currentUserID
                val isSelf = ownerID == member.userID

                if (!isOwner) {
                    // Ownership is checked at tap time against the current groupInfo. A tap on the
                    // owner's own tile does nothing, and an empty group ID shows a toast.
                    ToastUtils.showToast(this, "只有群主才能移除成员")
                    return@GroupMemberGridAdapter
                }

                if (isSelf) return@GroupMemberGridAdapter

                val gid = groupInfo?.groupID ?: ""
                if (gid.isEmpty()) {
                    ToastUtils.showToast(this, "群ID无效，无法移除成员")
                    return@GroupMemberGridAdapter
                }

                AlertDialog.Builder(this)
                    .setTitle("确认移除成员")
                    .setMessage("确定要移除 \"${member.nickname ?: member.userID ?: ""}\" 吗？")
                    .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton("移除") { dialog, _ ->
                        dialog.dismiss()
                        // Only the tapped member's ID is sent, as an empty string when it is null.
                        // RemoveMemberCallback receives the member, the grid view and the group
                        // ID.
                        OpenIMInitializer.kickGroupMember(RemoveMemberCallback(this, member, rvGroupMembers, gid), gid, listOf(member.userID ?: ""), "群主移除成员")
                    }.show()
            },
            getLatestApplyMemberFriend = {
                // 返回当前适配器视图所需的 apply 允许值：
                // 0 -> 允许互加好友（对应开关开）
                // 1 -> 禁止互加好友（对应开关关）
                try {
                    // The lambda reads the current groupInfo on each call, trying
                    // getApplyMemberFriend, then the applyMemberFriend field, then 0.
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
            maxVisibleItems = singleRowCapacity
        )

        rvGroupMembers.adapter = adapter

        val groupOwnerID = groupInfo?.ownerUserID
        val isOwner = !groupOwnerID.isNullOrEmpty() && groupOwnerID == currentUserID
        // Counts the members plus one extra cell, and one more when the current user owns the
        // group.
        val totalItemCount = groupMembersList.size + 1 + if (isOwner) 1 else 0

        val btnViewMoreMembers = findViewById<TextView>(R.id.btnViewMoreMembers)
        val btnCollapseMembers = findViewById<TextView>(R.id.btnCollapseMembers)

        // Example: 11 members with the current user as owner gives 11 + 1 + 1 = 13, above 12, so
        // "view more" shows while collapsed. Ten members as a non-owner give 11, and neither
        // button shows.
        if (totalItemCount > singleRowCapacity) {
            if (adapter.isExpanded) {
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

        // Collapsing shows "view more" again only when the count still exceeds two rows.
        btnCollapseMembers.setOnClickListener {
            adapter.collapse()
            if (totalItemCount > singleRowCapacity) {
                btnViewMoreMembers.visibility = View.VISIBLE
                btnCollapseMembers.visibility = View.GONE
            } else {
                btnViewMoreMembers.visibility = View.GONE
                btnCollapseMembers.visibility = View.GONE
            }
        }
    }

    /**
     * 显示转让群主的半屏页面
     */
    private fun showTransferOwnerBottomSheet() {
        // Needs a loaded groupInfo and a non-empty group ID, else a toast ends the flow. The owner
        // is left out of the candidates, and the selection is single and confirmed in a second
        // dialog before transferGroupOwner runs.
        val currentGroupInfo = groupInfo ?: run {
            ToastUtils.showToast(this, "群信息未加载")
            return
        }
        val ownerID = currentGroupInfo.ownerUserID ?: ""
        val finalGroupID = currentGroupInfo.groupID ?: groupID
        if (finalGroupID.isEmpty()) {
            ToastUtils.showToast(this, "群ID无效")
            return
        }

        // 创建半屏底部弹窗
        val bottomSheetDialog = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.bottom_sheet_group_members, null)
        bottomSheetDialog.setContentView(dialogView)

        // 设置半屏高度
        bottomSheetDialog.setOnShowListener { _ ->
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.isFitToContents = true
                behavior.skipCollapsed = true
                behavior.peekHeight = (resources.displayMetrics.heightPixels * 0.9f).toInt()
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        val editSearch = dialogView.findViewById<EditText>(R.id.editSearch)
        val recyclerMembers = dialogView.findViewById<RecyclerView>(R.id.recyclerMembers)
        val progressLoading = dialogView.findViewById<ProgressBar>(R.id.progressLoading)
        val textEmpty = dialogView.findViewById<TextView>(R.id.textEmpty)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)
        val textSelectedCount = dialogView.findViewById<TextView>(R.id.textSelectedCount)

        // 全部可选成员（不含群主）
        val mFriendList = mutableListOf<GroupMembersInfo>()
        // 显示用的列表
        val displayList = mutableListOf<GroupMembersInfo>()
        // Ref.ObjectRef is a mutable holder shared with TransferOwnerAdapter. The confirm button
        // reads element to get the chosen user ID.
        val selectedUserID = Ref.ObjectRef<String?>()

        // 单选成员列表，点击即选中
        val adapter = TransferOwnerAdapter(this, displayList, selectedUserID, textSelectedCount)
        recyclerMembers.layoutManager = LinearLayoutManager(this)
        recyclerMembers.adapter = adapter

        /**
         * 确保成员列表已加载
         */
        fun ensureMembersLoaded() {
            // Candidates are the cached members minus the owner and any null IDs. When that leaves
            // none, members are fetched with a count argument of 200, and
            // EnsureMembersLoadedCallback receives the lists and views to fill.
            val cached = groupMembersList.filter { it.userID != null && it.userID != ownerID }
            if (cached.isNotEmpty()) {
                mFriendList.clear()
                mFriendList.addAll(cached)
                refillDisplay(displayList, mFriendList, textEmpty, adapter, editSearch.text?.toString() ?: "")
                return
            }
            // 缓存为空时按需拉取
            progressLoading.visibility = View.VISIBLE
            OpenIMInitializer.getGroupMemberList(
                EnsureMembersLoadedCallback(progressLoading, this, mFriendList, editSearch, ownerID, displayList, textEmpty, adapter),
                finalGroupID,
                0,
                0,
                200
            )
        }

        // 如果缓存为空，从网络获取好友列表
        if (FriendUtils.getFriendsCache().isEmpty()) {
            val service = RetrofitClient.createService(FriendApi::class.java)
            // With an empty friend cache a friend-list request is also sent.
            // TransferOwnerFriendsCallback is given the same display and candidate lists.
            service.getFriendList().enqueue(TransferOwnerFriendsCallback(editSearch, displayList, mFriendList, textEmpty, adapter))
        }

        // 搜索监听
        // Every edit re-filters and re-sorts the whole candidate list.
        editSearch.addTextChangedListener(TransferOwnerSearchWatcher(displayList, mFriendList, textEmpty, adapter))

        // 取消按钮
        btnCancel.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        // 确认按钮
        btnConfirm.setOnClickListener {
            // A null or empty selection stops here with a toast; the candidate lookup may still
            // miss, and then the nickname falls back to the ID.
            val uid = selectedUserID.element
            if (uid.isNullOrEmpty()) {
                ToastUtils.showToast(this, "请先选择成员")
                return@setOnClickListener
            }
            val selectedMember = mFriendList.firstOrNull { it.userID == uid }
            // 弹出确认框
            val confirmDialogView = layoutInflater.inflate(R.layout.dialog_transfer_owner_confirm, null)
            val imgConfirm = confirmDialogView.findViewById<ImageView>(R.id.imageAvatarConfirm)
            val tvTextConfirm = confirmDialogView.findViewById<TextView>(R.id.tvAvatarTextConfirm)
            val txtConfirmNick = confirmDialogView.findViewById<TextView>(R.id.textNicknameConfirm)
            val txtConfirmID = confirmDialogView.findViewById<TextView>(R.id.textUserIdConfirm)

            // 显示选中成员信息
            val remarkName = FriendUtils.getRemarkName(uid)
            val nick = selectedMember?.nickname ?: uid
            // The label reads "remark(nickname)" when a remark exists, such as "Boss(Li)".
            // Otherwise it is the nickname, or failing that the user ID, and the letter avatar
            // uses its first character.
            val display = if (!remarkName.isNullOrEmpty()) "$remarkName($nick)" else nick
            val face = (selectedMember?.faceURL ?: "").trim()

            txtConfirmNick.text = display
            txtConfirmID.text = uid

            fun showInitial() {
                imgConfirm.visibility = View.GONE
                tvTextConfirm.visibility = View.VISIBLE
                val initial = if (display.isNotEmpty()) display.substring(0, 1) else "?"
                tvTextConfirm.text = initial
                val shape = android.graphics.drawable.GradientDrawable().apply {
                    setShape(android.graphics.drawable.GradientDrawable.OVAL)
                    setColor(0xFF6E5CE6.toInt())
                }
                tvTextConfirm.background = shape
            }

            // GIF URLs, in any letter case, and empty URLs show the letter avatar. A load call
            // that throws also falls back to it.
            if (face.isNotEmpty() && !face.lowercase(Locale.getDefault()).endsWith(".gif")) {
                imgConfirm.visibility = View.VISIBLE
                tvTextConfirm.visibility = View.GONE
                runCatching {
                    imgConfirm.load(face) {
                        placeholder(R.drawable.bg_avatar_placeholder)
                        transformations(coil.transform.CircleCropTransformation())
                    }
                }.onFailure {
                    showInitial()
                }
            } else {
                showInitial()
            }

            androidx.appcompat.app.AlertDialog.Builder(this@ConversationSettingsActivity)
                .setTitle("确认转让")
                .setView(confirmDialogView)
                .setNegativeButton("取消") { d, _ -> d.dismiss() }
                .setPositiveButton("确定") { d, _ ->
                    d.dismiss()
                    // The transfer runs only after the second confirmation.
                    // TransferOwnerResultCallback receives the sheet and the group ID.
                    OpenIMInitializer.transferGroupOwner(
                        TransferOwnerResultCallback(this, bottomSheetDialog, finalGroupID),
                        finalGroupID,
                        uid
                    )
                }
                .show()
        }

        // 确保成员列表已加载
        ensureMembersLoaded()

        bottomSheetDialog.show()
    }


    /**
     * Lists friends who are not yet members and lets the user pick any number of them after a
     * mutual-friend check. It then invites them, reloads the member list, asks for a group avatar
     * refresh and closes the screen with members_updated set.
     */
    private fun showInviteFriendSelector() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_friend_selector, null)
        dialog.setContentView(view)

        // 尽量让弹层接近全屏高度
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let { sheet ->
                val behavior = BottomSheetBehavior.from(sheet)
                behavior.isFitToContents = true
                behavior.skipCollapsed = true
                behavior.peekHeight = (resources.displayMetrics.heightPixels * 0.9f).toInt()
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        val etSearch = view.findViewById<EditText>(R.id.editFriendSearch)
        val rv = view.findViewById<RecyclerView>(R.id.recyclerFriends)
        val progress = view.findViewById<ProgressBar>(R.id.progressLoading)
        val empty = view.findViewById<TextView>(R.id.textEmpty)
        val btnCancel = view.findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = view.findViewById<Button>(R.id.btnConfirm)
        val tvSelected = view.findViewById<TextView>(R.id.textSelectedCount)

        // A snapshot of member IDs taken when the sheet opens. Both the cache path and the API
        // path filter against it.
        val currentMemberIDs = groupMembersList.mapNotNull { it.userID }.toSet()

        val allFriends = mutableListOf<Friend>()
        val filtered = mutableListOf<Friend>()
        val selectedIDs = mutableSetOf<String>()
        val mutualCache = mutableMapOf<String, Boolean>()

        // 获取用户信息的API（用于校验双向好友）
        val userApi = RetrofitClient.createService(UserApi::class.java)
        val currentUser = UserManager.getCurrentUser(this)
        currentUser?.token?.let { if (it.isNotEmpty()) RetrofitClient.setUserToken(it) }

        // 查询是否为双向好友，结果按账号缓存（请求失败时不缓存）
        fun validateFriendship(
            mutualCache: MutableMap<String, Boolean>,
            api: UserApi,
            account: String,
            cb: (Boolean) -> Unit
        ) {
            // A cached answer calls back at once on the calling thread. A network failure or an
            // HTTP error leaves nothing cached, so the next tap on that account asks again.
            mutualCache[account]?.let { cb(it); return }
            api.getUserInfo(account).enqueue(object : Callback<BaseResponse<GetUserInfoData>> {
                override fun onResponse(
                    call: Call<BaseResponse<GetUserInfoData>>,
                    response: Response<BaseResponse<GetUserInfoData>>
                ) {
                    // Example: HTTP 200 with friendshipStatus true caches and returns true. HTTP
                    // 200 with status false caches false, so later taps on that account are
                    // refused without a new request.
                    val ok = response.isSuccessful && response.body()?.data?.friendshipStatus == true

                    if (response.isSuccessful) mutualCache[account] = ok
                    cb(ok)
                }

                override fun onFailure(call: Call<BaseResponse<GetUserInfoData>>, t: Throwable) {
                    cb(false)
                }
            })
        }

        // Confirm is enabled once at least one ID is selected.
        fun updateSelection(begin: TextView?, btnConfirm: Button?, selected: Set<String>) {
            begin?.text = "已选择 ${selected.size} 人"
            btnConfirm?.isEnabled = selected.isNotEmpty()
        }

        val adapter = object : RecyclerView.Adapter<FriendVH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendVH {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_forward_friend, parent, false)
                return FriendVH(v)
            }

            override fun getItemId(position: Int): Long {
                // The stable ID is the user ID's hashCode widened to Long, which setHasStableIds
                // below relies on.
                return filtered[position].friendUser.userID.hashCode().toLong()
            }

            override fun onBindViewHolder(holder: FriendVH, position: Int) {
                val f = filtered[position]
                // The name falls back to the user ID when the nickname is empty. The subtitle uses
                // the user's remarkName, then the friend remark, then "未备注".
                val nick = f.friendUser.nickname.ifEmpty { f.friendUser.userID }
                holder.tvName.text = nick
                val remarkDisplay = f.friendUser.remarkName.ifEmpty { f.remark.ifEmpty { "未备注" } }
                val friendID = f.friendUser.userID.ifEmpty { "未知ID" }
                // 显示：备注：{remarkName} ID：{friendID}
                holder.tvUserId.text = "备注：$remarkDisplay ID：$friendID"

                val initial = nick.take(1)
                // A fresh 180 px letter bitmap is drawn on every bind; no photo is loaded in this
                // list.
                val bmp = run {
                    val color = Color.parseColor("#E91E63")
                    val size = 180
                    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    canvas.drawColor(Color.TRANSPARENT)
                    val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
                    canvas.drawCircle(size / 2f, size / 2f, size / 2f, circlePaint)
                    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                        this.color = Color.WHITE
                        textSize = size * 0.45f
                        textAlign = Paint.Align.CENTER
                    }
                    val bounds = android.graphics.Rect()
                    textPaint.getTextBounds(initial, 0, initial.length, bounds)
                    val x = size / 2f
                    // The baseline sits half the glyph bounds' height below the centre. A glyph 60
                    // px tall gets y = 90 + 30 = 120.
                    val y = size / 2f + bounds.height() / 2f
                    canvas.drawText(initial, x, y, textPaint)
                    bmp
                }
                holder.avatar.setImageBitmap(bmp)
                holder.cb.isChecked = selectedIDs.contains(f.friendUser.userID)
                holder.itemView.setOnClickListener {
                    val id = f.friendUser.userID
                    // Deselection takes effect at once. Selection waits for validateFriendship,
                    // which may answer immediately from mutualCache or later from the network.
                    if (selectedIDs.contains(id)) {
                        selectedIDs.remove(id)
                        updateSelection(tvSelected, btnConfirm, selectedIDs)
                        notifyDataSetChanged()
                    } else {
                        // 验证双向好友：对单次点击的用户进行验证
                        validateFriendship(mutualCache, userApi, id) { mutual ->
                            if (mutual) {
                                selectedIDs.add(id)
                                updateSelection(tvSelected, btnConfirm, selectedIDs)
                                notifyDataSetChanged()
                            } else {
                                // 有时可能不是真实的双向好友（客户端缓存/列表不同步），显示注册跳转提示
                                val snack = Snackbar.make(this@ConversationSettingsActivity.window.decorView, "该用户不是双向好友或尚未注册，点击跳转注册", Snackbar.LENGTH_LONG)
                                snack.setAction("点击跳转") {
                                    this@ConversationSettingsActivity.startActivity(Intent(this@ConversationSettingsActivity, RegisterActivity::class.java))
                                }
                                snack.setBackgroundTint(this@ConversationSettingsActivity.getColor(R.color.white))
                                snack.setTextColor(this@ConversationSettingsActivity.getColor(R.color.text_primary))
                                snack.setActionTextColor(this@ConversationSettingsActivity.getColor(R.color.brand_purple))
                                // 设置 Snackbar 在底部上方，避免与底部 BottomSheet 重叠
                                val dp = { value: Int -> (value * this@ConversationSettingsActivity.resources.displayMetrics.density).toInt() }
                                // A 96 dp bottom margin lifts the Snackbar above the sheet's
                                // buttons; at density 3 that is 288 px.
                                snack.view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                                    bottomMargin = dp(96) // 调整为合适的上移距离（dp）
                                }
                                snack.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
                                snack.show()
                            }
                        }
                    }
                }
            }

            override fun getItemCount(): Int = filtered.size
        }

        rv.layoutManager = LinearLayoutManager(this)
        adapter.setHasStableIds(true)
        rv.adapter = adapter
        // 禁用 item 动画
        rv.itemAnimator = null
        rv.setHasFixedSize(true)

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit re-filters allFriends against the member snapshot. Selections in
                // selectedIDs survive filtering because they are kept apart from the list.
                showInviteFriendSelectorApplyFilter(filtered, allFriends, empty, adapter, currentMemberIDs, s?.toString() ?: "")
            }
        })

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnConfirm.isEnabled = false
        btnConfirm.setOnClickListener {
            // The sheet closes before the checks, so a missing group ID or an empty selection only
            // shows a toast.
            dialog.dismiss()
            val groupID = groupInfo?.groupID ?: ""
            if (groupID.isEmpty()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "群ID无效，无法邀请入群")
                return@setOnClickListener
            }
            if (selectedIDs.isEmpty()) {
                ToastUtils.showToast(this@ConversationSettingsActivity, "请至少选择1位好友")
                return@setOnClickListener
            }
            // 调用邀请群成员接口
            OpenIMInitializer.inviteUserToGroup(
                object : OnBase<String> {
                    override fun onError(code: Int, msg: String) {
                        ToastUtils.showToast(this@ConversationSettingsActivity, "邀请入群失败: $msg")
                    }

                    override fun onSuccess(data: String?) {
                        // On success, members are fetched again for this.groupID, the launch group
                        // ID. The list is replaced, the avatar refresh is requested,
                        // members_updated is marked and the screen finishes.
                        ToastUtils.showToast(this@ConversationSettingsActivity, "已邀请 ${selectedIDs.size} 位成员加入群聊")
                        // 邀请后重新拉取群成员列表
                        OpenIMInitializer.getGroupMembers(object : OnBase<List<GroupMembersInfo>> {
                            override fun onError(code: Int, msg: String?) {
                                FileLogger.w("ConversationSettingsActivity","刷新群成员失败: $msg")
                            }

                            override fun onSuccess(data: List<GroupMembersInfo>?) {
                                // 刷新本地群成员数据
                                runOnUiThread {
                                    // The list is reassigned rather than cleared; no redraw
                                    // happens here because finishWithResult closes the activity
                                    // right after.
                                    groupMembersList = (data ?: emptyList()).toMutableList()
                                    refreshGroupMemberAvatars()
                                    returnIntent.putExtra("members_updated", true)
                                    finishWithResult()
                                }
                            }
                        }, this@ConversationSettingsActivity.groupID)
                    }
                },
                groupID,
                selectedIDs.toList(),
                "邀请加入群聊"
            )
        }

        // 首先使用缓存的好友列表（即时UI响应），然后仍以 API 结果覆盖以确保数据新鲜。
        val cachedFriends = FriendUtils.getFriendsCache()
        val friendApi = RetrofitClient.createService(FriendApi::class.java)
        if (cachedFriends.isNotEmpty()) {
            allFriends.clear()
            val cachedUnique = cachedFriends.filter { it.friendUser.userID !in currentMemberIDs }
            allFriends.addAll(cachedUnique)
            progress.visibility = View.GONE
            empty.visibility = if (allFriends.isEmpty()) View.VISIBLE else View.GONE
            showInviteFriendSelectorApplyFilter(filtered, allFriends, empty, adapter, currentMemberIDs, "")  // 刷新过滤/空态以同步状态

            // 后台再从API拉取最新数据
            friendApi.getFriendList().enqueue(object : Callback<FriendListResponse> {
                override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
                    val data = response.body()
                    // Success requires code 10000. Anything else, including a null body, counts as
                    // failure.
                    if (data?.code == 10000) {
                        allFriends.clear()
                        val fetched = data.data?.friends ?: emptyList()
                        allFriends.addAll(fetched.filter { it.friendUser.userID !in currentMemberIDs })

                        // 调试日志：检查最终的数据
                        FileLogger.d("ConversationSettingsActivity", "API成功后: allFriends数量=${allFriends.size}, filtered数量=${filtered.size}")

                        showInviteFriendSelectorApplyFilter(filtered, allFriends, empty, adapter, currentMemberIDs, etSearch.text?.toString() ?: "")
                    } else {
                        // When the cache already supplied friends, a failed refresh leaves them on
                        // screen without any message.
                        if (allFriends.isEmpty()) {
                            empty.visibility = View.VISIBLE
                            ToastUtils.showToast(empty.context, data?.msg ?: "获取好友列表失败")
                        }
                    }
                }

                override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {
                    if (allFriends.isEmpty()) {
                        empty.visibility = View.VISIBLE
                        ToastUtils.showToast(empty.context, "网络错误: ${t.message}")
                    }
                }
            })
        } else {
            // 缓存为空，首次加载
            progress.visibility = View.VISIBLE
            empty.visibility = View.GONE

            friendApi.getFriendList().enqueue(object : Callback<FriendListResponse> {
                override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
                    progress.visibility = View.GONE
                    val data = response.body()
                    if (data?.code == 10000) {
                        allFriends.clear()
                        val fetched = data.data?.friends ?: emptyList()
                        allFriends.addAll(fetched.filter { it.friendUser.userID !in currentMemberIDs })

                        // 为首次加载添加调试日志
                        FileLogger.d("ConversationSettingsActivity", "首次加载成功: allFriends数量=${allFriends.size}, filtered数量=${filtered.size}")

                        showInviteFriendSelectorApplyFilter(filtered, allFriends, empty, adapter, currentMemberIDs, "")
                    } else {
                        FileLogger.e("好友数据",data.toString())
                        empty.visibility = View.VISIBLE
                        ToastUtils.showToast(empty.context, data?.msg ?: "获取好友列表失败")
                    }
                }

                override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {
                    progress.visibility = View.GONE
                    empty.visibility = View.VISIBLE
                    ToastUtils.showToast(empty.context, "网络错误: ${t.message}")
                }
            })
        }

        tvSelected.text = "已选择 0 人"

        dialog.show()
    }

    /**
     * Holds the avatar, name, ID line and checkbox of one row in the invite list.
     */
    class FriendVH(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.ivAvatar)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvUserId: TextView = view.findViewById(R.id.tvUserId)
        val cb: CheckBox = view.findViewById(R.id.cbSelect)
    }

    companion object {
        /**
         * 按搜索词刷新（本地过滤）
         */
        fun refillDisplay(
            displayList: MutableList<GroupMembersInfo>,
            mFriendList: List<GroupMembersInfo>,
            textEmpty: TextView,
            adapter: TransferOwnerAdapter,
            keyword: String
        ) {
            // Matches the trimmed, lowercased keyword against user ID, nickname and remark, then
            // sorts members with a remark first, by remark, nickname or ID lowercased. For
            // example, [Zed with remark "Amy", Bob, alice] sorts as Zed, alice, Bob.
            displayList.clear()
            val kw = keyword.trim().lowercase(Locale.getDefault())
            val filtered = if (kw.isEmpty()) {
                mFriendList
            } else {
                mFriendList.filter { m ->
                    val uid = m.userID?.lowercase(Locale.getDefault()) ?: ""
                    val nick = m.nickname?.lowercase(Locale.getDefault()) ?: ""
                    val remark = (FriendUtils.getRemarkName(m.userID ?: "")?.lowercase(Locale.getDefault()) ?: "")
                    uid.contains(kw) || nick.contains(kw) || remark.contains(kw)
                }
            }

            val sorted = filtered.sortedWith(
                compareBy<GroupMembersInfo> { FriendUtils.getRemarkName(it.userID ?: "").isNullOrEmpty() }
                    .thenBy { (FriendUtils.getRemarkName(it.userID ?: "") ?: it.nickname ?: it.userID ?: "").lowercase(Locale.getDefault()) }
            )

            displayList.addAll(sorted)
            textEmpty.visibility = if (displayList.isEmpty()) View.VISIBLE else View.GONE
            adapter.notifyDataSetChanged()
        }

        fun validateFriendship(mutualCache: MutableMap<String, Boolean>, api: UserApi, account: String, cb: (Boolean)->Unit) {
            val cached = mutualCache[account]
            // A cached result is returned synchronously. Otherwise the callback fires later from the
            // request. Only a successful HTTP response is cached, so a network failure or HTTP error
            // reports false without caching and is retried on the next call.
            if (cached != null) { cb(cached); return }
            api.getUserInfo(account).enqueue(object: Callback<BaseResponse<GetUserInfoData>> {
                override fun onResponse(call: Call<BaseResponse<GetUserInfoData>>, response: Response<BaseResponse<GetUserInfoData>>) {
                    // True only for an HTTP success whose body carries friendshipStatus == true. A
                    // null body, null data or null status all give false, and so does an unsuccessful
                    // HTTP status, which is not cached.
                    val v = response.isSuccessful && response.body()?.data?.friendshipStatus == true
                    if (response.isSuccessful) mutualCache[account] = v
                    cb(v)
                }
                override fun onFailure(call: Call<BaseResponse<GetUserInfoData>>, t: Throwable) { cb(false) }
            })
        }

        /**
         * Works from any context. A blank ID fails at once with a toast and callback(false).
         * Otherwise a GroupInfo carrying only the ID and the notice is sent, the progress dialog
         * closes on either result and the callback fires with success or the error text.
         */
        @JvmStatic
        fun updateGroupAnnouncement(
            context: Context,
            groupID: String,
            announcement: String,
            callback: ((Boolean, String?) -> Unit)? = null
        ) {
            if (groupID.isBlank()) {
                ToastUtils.showToast(context, "群ID无效，无法保存")
                callback?.invoke(false, "群ID为空")
                return
            }

            val progressDialog = ProgressDialog(context).apply {
                setMessage("正在保存群公告...")
                setCancelable(false)
                show()
            }

            val groupInfo = GroupInfo().apply {
                try {
                    this.groupID = groupID
                } catch (t: Throwable) {
                    try {
                        val m = this::class.java.getMethod("setGroupID", String::class.java)
                        m.invoke(this, groupID)
                    } catch (_: Throwable) { }
                }
                try {
                    // The notification field is written directly first, and setNotification is
                    // tried only when that throws. If both fail the request is still sent.
                    val f = this::class.java.getDeclaredField("notification")
                    f.isAccessible = true
                    f.set(this, announcement)
                } catch (t: Throwable) {
                    try {
                        val m2 = this::class.java.getMethod("setNotification", String::class.java)
                        m2.invoke(this, announcement)
                    } catch (_: Throwable) {
                        FileLogger.w("ConversationSettingsActivity","未能设置notification字段，仍尝试提交")
                    }
                }
            }

            OpenIMInitializer.setGroupInfo(groupInfo, object : OnBase<String> {
                override fun onError(code: Int, msg: String?) {
                    progressDialog.dismiss()
                    val err = msg ?: "未知错误"
                    ToastUtils.showToast(context, "保存失败: $err")
                    callback?.invoke(false, err)
                }

                override fun onSuccess(data: String?) {
                    progressDialog.dismiss()
                    ToastUtils.showToast(context, "群公告已更新")
                    callback?.invoke(true, null)
                }
            })
        }
    }

    /**
     * Back goes through finishWithResult, so the result is set the same way as with the on-screen
     * back button.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    // 成员变化后由群主端重新合成群头像
    private fun refreshGroupMemberAvatars() = OpenIMInitializer.refreshGroupAvatarIfOwner(groupID)

    /**
     * For a group whose info has loaded, it always returns RESULT_OK with the current group name.
     * Otherwise RESULT_OK is set only when returnIntent already holds extras, so an untouched
     * one-to-one screen leaves the result as it was.
     */
    private fun finishWithResult() {
        val currentType = conversationType
        val currentGroup = groupInfo
        // 群聊会话时回传群名称
        if (currentType == GROUP_CONVERSATION_TYPE && currentGroup != null) {
            returnIntent.putExtra("updated_group_name", currentGroup.groupName)
            setResult(Activity.RESULT_OK, returnIntent)
        } else {
            if (returnIntent.extras != null && !returnIntent.extras!!.isEmpty) {
                setResult(Activity.RESULT_OK, returnIntent)
            }
        }
        finish()
    }
}

/**
 * Refills filtered in place from all, matching the trimmed, lowercased keyword against nickname,
 * user ID, user remark name and friend remark. An empty keyword copies everything. The adapter
 * must be showing filtered for the refresh to take effect.
 */
fun applyFilter(
    filtered: MutableList<Friend>,
    all: List<Friend>,
    emptyTv: TextView,
    adapter: PeerFriendAdapter,
    keyword: String,
) {
    filtered.clear()
    val kw = keyword.trim().lowercase()
    val src = if (kw.isEmpty()) all else all.filter { friend ->
        val u = friend.friendUser
        (u.nickname ?: "").lowercase().contains(kw) ||
            (u.userID ?: "").lowercase().contains(kw) ||
            (u.remarkName ?: "").lowercase().contains(kw) ||
            (friend.remark ?: "").lowercase().contains(kw)
    }
    filtered.addAll(src)
    emptyTv.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
    adapter.notifyDataSetChanged()
}

// 邀请好友弹层的筛选/空态逻辑
fun showInviteFriendSelectorApplyFilter(
    displayFriends: List<Friend>,
    allFriends: List<Friend>,
    empty: TextView,
    adapter: RecyclerView.Adapter<*>,
    currentMemberIDs: Set<String>,
    query: String
) {
    // displayFriends must be a MutableList for this cast to succeed; callers pass the adapter's
    // backing list. Current members are removed again here, so the exclusion holds whichever list
    // is passed in.
    val filtered = displayFriends as MutableList<Friend>
    filtered.clear()
    val q = query.trim().lowercase()
    val base = allFriends.filter { it.friendUser.userID !in currentMemberIDs }
    val result = if (q.isNotEmpty()) {
        base.filter { f ->
            val u = f.friendUser
            u.nickname.lowercase().contains(q) ||
                u.userID.lowercase().contains(q) ||
                u.remarkName.lowercase().contains(q) ||
                f.remark.lowercase().contains(q)
        }
    } else base
    filtered.addAll(result)
    empty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
    adapter.notifyDataSetChanged()
}
