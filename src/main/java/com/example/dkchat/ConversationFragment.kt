/*
 * Shows the conversation list. It is filled first from the memory or database cache and then from
 * the IM SDK, and kept current by conversation, connection and user listeners that are added in
 * onViewCreated and removed in onDestroyView. Asynchronous callbacks check _binding first, because
 * results can arrive after the view is gone. While the first load runs, a skeleton placeholder
 * takes the place of the SwipeRefreshLayout. The overflow menu leads to group creation from a
 * bottom-sheet friend picker, adding friends, QR scanning and deleting all chats.
 */
package com.example.dkchat

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.load
import coil.transform.CircleCropTransformation
import com.example.dkchat.api.FriendApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.api.UserApi
import com.example.dkchat.cache.SessionDataCache
import com.example.dkchat.databinding.FragmentConversationBinding
import com.example.dkchat.databinding.SkeletonConversationListBinding
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.Friend
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.GetUserInfoData
import com.example.dkchat.ui.adapter.ConversationAdapter
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.NotificationSoundManager
import com.example.dkchat.utils.PermissionPurposeDialog
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserEvents
import com.example.dkchat.utils.UserManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.GroupInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * 会话列表页：用户头部、搜索与未读筛选、下拉刷新、会话的打开与删除、加好友、扫一扫和发起群聊
 */
class ConversationFragment : Fragment() {

    /**
     * Null from onDestroyView until the next onCreateView; the binding getter throws in that
     * window, so callbacks test _binding instead.
     */
    private var _binding: FragmentConversationBinding? = null
    private val binding get() = _binding!!

    /**
     * Set in onViewCreated; fetchConversations and the menus read it, so they must not run before
     * the view exists.
     */
    lateinit var adapter: ConversationAdapter
    lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Non-null exactly while the placeholder is attached; onItemsApplied reads it to keep the
     * empty label hidden during the first load.
     */
    private var skeleton: View? = null

    /**
     * Registered as a property initializer, since result launchers must be registered before the
     * fragment is created.
     */
    val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchScanInternal()
            else activity?.let { ToastUtils.showToast(it, "需要相机权限才能扫描二维码") }
        }

    // 扫到的内容按账号打开添加好友页
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val content = result.contents
        // The scanner reports null contents when nothing was read or the scan was cancelled.
        if (content == null) {
            activity?.let { ToastUtils.showToast(it, "未识别到二维码") }
        } else {
            // The account taken from the scanned text by MyQrCodeActivity.scannedAccount is preset
            // as the query of the add-friend screen.
            startActivity(Intent(requireContext(), AddFriendActivity::class.java).putExtra("extra_preset_query", MyQrCodeActivity.scannedAccount(content)))
        }
    }

    /**
     * New conversations are routed as CONVERSATION_CHANGED so both events take the same update
     * path.
     */
    private val conversationListener = object : ConversationEvents.Listener {
        override fun onNewConversations(list: List<ConversationInfo>) =
            onConversationsEvent(list, ConversationEvents.ChangeType.CONVERSATION_CHANGED)

        override fun onConversationsChanged(list: List<ConversationInfo>, changeType: ConversationEvents.ChangeType) =
            onConversationsEvent(list, changeType)

        override fun onSyncStart() {}

        // 同步完成后重新拉取整个列表
        override fun onSyncFinish() {
            // Posts to the UI thread and checks _binding there, since the view may be destroyed by
            // then; firstPage true shows the skeleton only if the list is still empty.
            activity?.runOnUiThread { if (_binding != null) fetchConversations(true, false) }
        }

        override fun onTotalUnreadChanged(count: Int) {}
    }

    private val connectionListener = object : ConversationEvents.ConnectionListener {
        override fun onConnectionStatusChanged(status: ConversationEvents.ConnectionStatus) {
            // Only CONNECTED counts as online; every other status shows the connecting text.
            activity?.runOnUiThread { showOnlineStatus(status == ConversationEvents.ConnectionStatus.CONNECTED) }
        }
    }

    private val userListener = object : UserEvents.Listener {
        override fun onUserUpdated(userInfo: com.example.dkchat.model.UserInfo) {
            activity?.runOnUiThread { bindUserHeader() }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentConversationBinding.inflate(inflater, container, false)
        swipeRefresh = binding.swipeRefresh
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        // A row click opens the chat; the second callback ignores its second argument and opens
        // the conversation menu.
        adapter = ConversationAdapter({ openChat(it) }, { info, _ -> showConversationMenu(info) })
        // The empty label shows only with zero items and no skeleton, so it does not flash while
        // the first load is still running.
        adapter.onItemsApplied = {
            _binding?.tvEmpty?.visibility = if (adapter.itemCount == 0 && skeleton == null) View.VISIBLE else View.GONE
        }
        binding.rvConversations.layoutManager = LinearLayoutManager(ctx)
        binding.rvConversations.adapter = adapter

        bindUserHeader()
        // Starts from the current login state until the connection listener reports a change.
        showOnlineStatus(OpenIMInitializer.isLoggedIn())
        binding.ivSoundToggle.isSelected = NotificationSoundManager.isSoundEnabled(ctx)
        binding.ivSoundToggle.setOnClickListener {
            val on = NotificationSoundManager.toggleSoundEnabled(ctx)
            it.isSelected = on
            ToastUtils.showToast(ctx, if (on) "消息提示音已开启" else "消息提示音已关闭")
        }
        binding.ivUnreadFilter.setOnClickListener {
            // The icon's selected state is the filter flag handed to the adapter.
            it.isSelected = !it.isSelected
            adapter.applyUnreadFilter(it.isSelected)
        }
        binding.ivMarkAllRead.setOnClickListener {
            // Calls markConversationRead once for each conversation in the adapter whose
            // unreadCount is above zero.
            adapter.conversations.filter { it.unreadCount > 0 }.forEach { OpenIMInitializer.markConversationRead(it.conversationID) }
        }
        binding.ivAiAvatar.setOnClickListener { startActivity(Intent(requireContext(), AiChatActivity::class.java)) }
        binding.ivMore.setOnClickListener { showMoreMenu(it) }
        binding.etSearch.doAfterTextChanged { adapter.applySearchQuery(it?.toString() ?: "") }
        // A pull-to-refresh counts as manual, so a failure toasts and a missing token shows the
        // login-expired dialog.
        swipeRefresh.setOnRefreshListener { fetchConversations(true, true) }

        ConversationEvents.addListener(conversationListener)
        ConversationEvents.addConnectionListener(connectionListener)
        UserEvents.addListener(userListener)

        // 先显示缓存（内存缓存，其次本地数据库），再从 IM 拉取
        val cached = SessionDataCache.getCachedConversationList(OpenIMInitializer.getLoginUserID())
            ?: FriendUtils.getConversationsFromDatabase()
        viewLifecycleOwner.lifecycleScope.launch {
            if (cached.isNotEmpty()) {
                // Hidden conversations are filtered out of the cache as well, so a conversation
                // hidden from the menu does not reappear on start.
                val hiddenIds = withContext(Dispatchers.IO) { hiddenConversationIds(cached) }
                adapter.setItems(cached.filter { it.conversationID !in hiddenIds })
            }
            // With cached rows the fetch runs without a skeleton; with none, firstPage is true and
            // the skeleton shows.
            fetchConversations(cached.isEmpty(), false)
        }
    }

    override fun onDestroyView() {
        // Listeners are removed before the binding is cleared, and skeleton is reset so a
        // recreated view starts without a stale placeholder.
        ConversationEvents.removeListener(conversationListener)
        ConversationEvents.removeConnectionListener(connectionListener)
        UserEvents.removeListener(userListener)
        skeleton = null
        _binding = null
        super.onDestroyView()
    }

    private fun bindUserHeader() {
        val b = _binding ?: return
        val user = UserManager.getCurrentUser(requireContext()) ?: return
        // Falls back to the account when the user name is empty.
        b.tvNickname.text = user.username.ifEmpty { user.account }
        if (user.faceURL.isNotBlank()) {
            b.ivUserAvatar.load(user.faceURL) { transformations(CircleCropTransformation()) }
        } else {
            b.ivUserAvatar.setImageResource(R.drawable.ic_default_avatar)
        }
    }

    private fun showOnlineStatus(online: Boolean) {
        val b = _binding ?: return
        b.tvOnlineStatus.text = if (online) "在线" else "连接中..."
        b.ivOnlineDot.setColorFilter(ContextCompat.getColor(requireContext(), if (online) R.color.button_green else R.color.text_muted))
    }

    private fun onConversationsEvent(list: List<ConversationInfo>, changeType: ConversationEvents.ChangeType) {
        if (_binding == null) return
        // The arrival time is captured here, before the coroutine starts, so logs show when the
        // event came in.
        val uiTimeStr = timeStr()
        viewLifecycleOwner.lifecycleScope.launch { conversationsChangedTask(this@ConversationFragment, list, changeType, uiTimeStr) }
    }

    private fun timeStr(): String = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())

    /**
     * 拉取全部会话（firstPage：列表还空着，先显示骨架屏）；IM 未登录时先用本地保存的账号重新登录，
     * FetchConversationsReloginCallback 成功后再拉取
     */
    fun fetchConversations(firstPage: Boolean, isManualRefresh: Boolean) {
        if (_binding == null) return
        val timeStr = timeStr()
        // A refresh with rows already shown never shows the skeleton; e.g. a manual refresh with
        // 10 rows keeps the list visible.
        if (firstPage && adapter.itemCount == 0) showSkeleton()
        if (!OpenIMInitializer.isLoggedIn()) {
            val user = UserManager.getCurrentUser(requireContext())
            // Without a stored user or IM token there is nothing to log in with; automatic loads
            // stop silently and only manual ones show the dialog.
            if (user == null || user.imToken.isEmpty()) {
                swipeRefresh.isRefreshing = false
                hideSkeleton()
                if (isManualRefresh) showLoginExpiredDialog()
                return
            }
            FileLogger.d("ConversationUpdate", "[$timeStr] OpenIM未登录，尝试重新登录")
            // Returns at once; isManualRefresh and firstPage go to the callback so the retried
            // fetch behaves like this call.
            OpenIMInitializer.login(user.account, user.imToken, FetchConversationsReloginCallback(timeStr, this, isManualRefresh, firstPage))
            return
        }
        OpenIMInitializer.getAllConversationList(object : OnBase<List<ConversationInfo>> {
            override fun onError(code: Int, error: String?) {
                FileLogger.e("ConversationUpdate", "[$timeStr] 获取会话列表失败: code=$code, error=$error")
                if (_binding == null) return
                swipeRefresh.isRefreshing = false
                hideSkeleton()
                if (isManualRefresh) ToastUtils.showToast(requireContext(), "刷新失败: $error")
            }

            override fun onSuccess(data: List<ConversationInfo>) {
                if (_binding == null) return
                // Entries with a null or empty ID are dropped before caching, so cache and adapter
                // never hold a row without a key.
                val validData = data.filter { !it.conversationID.isNullOrEmpty() }
                // Cached under the login user ID, the same key onViewCreated reads on the next
                // start.
                SessionDataCache.cacheConversationList(OpenIMInitializer.getLoginUserID(), validData)
                FriendUtils.updateConversationsCache(validData)
                viewLifecycleOwner.lifecycleScope.launch {
                    val hiddenIds = withContext(Dispatchers.IO) { hiddenConversationIds(validData) }
                    val filteredValidData = ConversationEvents.enrichFaceUrls(validData.filter { it.conversationID !in hiddenIds })
                    // Only conversations whose recvMsgOpt is 0 count, and the sum runs over
                    // validData, so hidden ones still count: unread 2 (opt 0), 5 (opt 1) and a
                    // hidden 3 (opt 0) total 5.
                    val totalUnread = validData.filter { it.recvMsgOpt == 0 }.sumOf { it.unreadCount }
                    FileLogger.i("ConversationUpdate", "[$timeStr] 获取会话列表成功: ${validData.size}, 显示: ${filteredValidData.size}")
                    applyConversationItems(filteredValidData, isManualRefresh, totalUnread)
                    // The refresh spinner and skeleton are cleared only after the items are
                    // applied, so the screen never shows an empty gap in between.
                    swipeRefresh.isRefreshing = false
                    hideSkeleton()
                }
            }
        })
    }

    private fun showSkeleton() {
        // Returns early so repeated calls never add a second placeholder.
        if (skeleton != null) return
        val parent = swipeRefresh.parent as ViewGroup
        skeleton = SkeletonConversationListBinding.inflate(layoutInflater, parent, false).root.also {
            // Inserted at the refresh layout's own index with height 0 and weight 1, so it takes
            // the list's place and fills the remaining height.
            parent.addView(it, parent.indexOfChild(swipeRefresh), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        swipeRefresh.visibility = View.GONE
        binding.tvEmpty.visibility = View.GONE
    }

    private fun hideSkeleton() {
        val s = skeleton ?: return
        (s.parent as? ViewGroup)?.removeView(s)
        skeleton = null
        swipeRefresh.visibility = View.VISIBLE
        // Reruns the empty-label check now that skeleton is null, since the check hid the label
        // while the placeholder existed.
        adapter.onItemsApplied?.invoke()
    }

    fun showLoginExpiredDialog() {
        val act = activity ?: return
        AlertDialog.Builder(act)
            .setTitle("登录已过期")
            .setMessage("登录已过期，请重新登录..")
            .setCancelable(false)
            .setPositiveButton("去登录") { _, _ ->
                startActivity(Intent(act, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            .setNegativeButton("取消", null)
            .show()
    }


    private fun openChat(info: ConversationInfo) {
        // The ID is recorded in ConversationEvents and the adapter before the chat starts.
        ConversationEvents.lastSelectedConversationID = info.conversationID
        adapter.saveLastSelected(info.conversationID)
        // Passes the whole conversation as JSON plus separate ID, title and type extras; group_id
        // is added only when conversationType is 3.
        val intent = Intent(requireContext(), ChatActivity::class.java)
            .putExtra("conversation_json", Gson().toJson(info))
            .putExtra("conversation_id", info.conversationID)
            .putExtra("conversation_title", FriendUtils.getSingleChatDisplayName(info))
            .putExtra("conversation_type", info.conversationType)
        if (info.conversationType == 3) intent.putExtra("group_id", info.groupID)
        startActivity(intent)
    }

    private fun showConversationMenu(info: ConversationInfo) {
        val cid = info.conversationID
        AlertDialog.Builder(requireContext())
            .setItems(arrayOf("删除会话", "清空聊天记录", "隐藏会话")) { _, which ->
                when (which) {
                    // Index 0 deletes the conversation with its messages, 1 clears its messages,
                    // and any other index hides it locally and drops the row without deleting
                    // messages.
                    0 -> OpenIMInitializer.deleteConversationAndDeleteAllMsg(cid, DeleteAndClearChatCallback(this, cid))
                    1 -> OpenIMInitializer.clearConversationAndDeleteAllMsg(cid, ClearMessagesCallback(this, cid))
                    else -> {
                        FriendUtils.setConversationHidden(cid)
                        removeConversationSafely(cid) {}
                    }
                }
            }
            .show()
    }

    private fun showMoreMenu(anchor: View) {
        val ctx = requireContext()
        val popup = PopupMenu(ctx, anchor)
        // Each item's ID equals its list index, which the when below matches.
        listOf("发起群聊", "添加好友", "扫一扫", "删除所有聊天").forEachIndexed { i, title -> popup.menu.add(0, i, i, title) }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                0 -> showFriendSelector()
                // Builds the action object and invokes it right away.
                1 -> OpenAddFriendAction(this, ctx)()
                // Shows the camera-purpose dialog when needed, then runs StartScanAction.
                2 -> PermissionPurposeDialog.showIfNeeded(
                    ctx, PermissionPurposeDialog.PermissionType.CAMERA, PermissionPurposeDialog.FEATURE_SCAN_QR, StartScanAction(this, ctx)
                )
                else -> AlertDialog.Builder(ctx)
                    .setMessage("确定删除所有聊天吗？")
                    .setPositiveButton("删除") { _, _ -> deleteAllChatsNext(Ref.IntRef(), ArrayList(adapter.conversations), this, Ref.IntRef()) }
                    .setNegativeButton("取消", null)
                    .show()
            }
            // Returning true marks the click as handled.
            true
        }
        popup.show()
    }

    fun launchScanInternal() {
        // Scans QR codes only, in the portrait-locked capture screen, with a beep and without
        // keeping the barcode image.
        qrScanLauncher.launch(ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("请对准二维码")
            setBeepEnabled(true)
            setCaptureActivity(PortraitCaptureActivity::class.java)
            setOrientationLocked(true)
            setBarcodeImageEnabled(false)
        })
    }

    /** 从列表移除会话，完成后（主线程）回调 onDone */
    fun removeConversationSafely(conversationID: String, onDone: () -> Unit) {
        // If the view is already gone, onDone runs at once so the caller's follow-up still
        // happens.
        if (_binding == null) {
            onDone()
            return
        }
        adapter.removeItem(conversationID, onDone)
    }

    /** 行先碎裂淡出，再移出列表 */
    fun shatterAndRemove(conversationID: String) {
        // Row is null when the conversation is off-screen or not found; it is then removed without
        // animation.
        val row = _binding?.rvConversations?.findViewHolderForAdapterPosition(adapter.getPositionByConversationID(conversationID))?.itemView
        if (row == null) {
            removeConversationSafely(conversationID) {}
            return
        }
        // Fades, shrinks and tilts the row over 250 ms, then restores its properties after
        // removal, since the view can be reused for another row.
        row.animate().alpha(0f).scaleX(0.6f).scaleY(0.6f).rotation(8f).setDuration(250).withEndAction {
            removeConversationSafely(conversationID) {
                row.alpha = 1f
                row.scaleX = 1f
                row.scaleY = 1f
                row.rotation = 0f
            }
        }.start()
    }

    // ---- 从互相好友中选人发起群聊 ----

    private fun showFriendSelector() {
        val ctx = requireContext()
        val dialog = BottomSheetDialog(ctx)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_friend_selector, null)
        dialog.setContentView(view)
        val editSearch = view.findViewById<EditText>(R.id.editFriendSearch)
        val recycler = view.findViewById<RecyclerView>(R.id.recyclerFriends)
        val progress = view.findViewById<ProgressBar>(R.id.progressLoading)
        val textEmpty = view.findViewById<TextView>(R.id.textEmpty)
        val textSelected = view.findViewById<TextView>(R.id.textSelectedCount)
        val btnConfirm = view.findViewById<Button>(R.id.btnConfirm)

        // State lives only for this dialog; the linked set keeps selection order, which becomes
        // the member order passed to group creation.
        val allFriends = mutableListOf<Friend>()
        val displayFriends = mutableListOf<Friend>()
        val selectedUserIds = linkedSetOf<String>()
        // Shared with validateFriendship through the adapter, so each account is checked at most
        // once while its answer stays cached.
        val mutualCache = mutableMapOf<String, Boolean>()
        // The token is set on RetrofitClient before the services are created, and only when it is
        // not empty.
        UserManager.getCurrentUser(ctx)?.token?.takeIf { it.isNotEmpty() }?.let { RetrofitClient.setUserToken(it) }
        val userApi = RetrofitClient.createService(UserApi::class.java)
        val adapter = FriendSelectorAdapter(this, displayFriends, selectedUserIds, textSelected, btnConfirm, dialog, mutualCache, userApi)
        adapter.setHasStableIds(true)
        recycler.layoutManager = LinearLayoutManager(ctx)
        recycler.adapter = adapter

        // 有缓存先显示缓存并在后台刷新，否则显示加载中
        val friendApi = RetrofitClient.createService(FriendApi::class.java)
        val cached = FriendUtils.getFriendsCache()
        // With cached friends the list shows at once and FriendListCallback refreshes it;
        // otherwise the progress bar shows until FriendListInitCallback fills the list.
        if (cached.isNotEmpty()) {
            progress.visibility = View.GONE
            allFriends.addAll(cached)
            applyFriendFilter(displayFriends, allFriends, textEmpty, adapter, "")
            friendApi.getFriendList().enqueue(FriendListCallback(allFriends, editSearch, displayFriends, textEmpty, adapter))
        } else {
            progress.visibility = View.VISIBLE
            friendApi.getFriendList().enqueue(FriendListInitCallback(progress, allFriends, displayFriends, textEmpty, adapter))
        }
        editSearch.addTextChangedListener(FriendSearchTextWatcher(displayFriends, allFriends, textEmpty, adapter))

        updateSelectedText(textSelected, 0)
        btnConfirm.isEnabled = false
        view.findViewById<TextView>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            // Needs at least two picks; with one, a toast appears and the dialog stays open.
            if (selectedUserIds.size < 2) {
                ToastUtils.showToast(ctx, "至少选择2位好友")
                return@setOnClickListener
            }
            dialog.dismiss()
            showGroupNameDialog(selectedUserIds.toList())
        }
        dialog.show()
    }

    fun updateSelectedText(tv: TextView, count: Int) {
        tv.text = "已选择 $count 人"
    }

    private fun showGroupNameDialog(selectedUserIds: List<String>) {
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            hint = "请输入群名称"
            // Names are capped at 12 characters; the default name is cut to 12 as well.
            filters = arrayOf(InputFilter.LengthFilter(12))
        }
        val onConfirm = CreateGroupCallback(this, selectedUserIds)
        AlertDialog.Builder(ctx)
            .setTitle("请填写群名称")
            .setView(input)
            .setPositiveButton("创建群聊") { _, _ ->
                // 未填写时用“我与N个朋友”
                val me = UserManager.getCurrentUser(ctx)?.username.orEmpty().ifBlank { "我" }
                // With an empty user name and three friends, a blank input becomes "我与3个朋友"; the
                // avatar is passed as null, so createGroup composes one.
                onConfirm(input.text.toString().trim().ifEmpty { "${me}与${selectedUserIds.size}个朋友".take(12) }, null)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 创建群聊；没有指定头像时，用成员头像合成群头像并上传 */
    fun createGroup(selectedUserIds: List<String>, groupName: String, avatarUrl: String?) {
        val groupInfo = GroupInfo().apply {
            this.groupName = groupName
            faceURL = avatarUrl
        }
        val me = OpenIMInitializer.getLoginUserID()
        // No user IDs go in the second list, and the current user ID is passed alongside the
        // selected ones.
        OpenIMInitializer.createGroup(selectedUserIds, emptyList(), groupInfo, me, object : OnBase<GroupInfo> {
            override fun onError(code: Int, error: String?) {
                activity?.let { ToastUtils.showToast(it, "创建群失败：${error ?: code}") }
            }

            override fun onSuccess(data: GroupInfo) {
                activity?.let { ToastUtils.showToast(it, "群聊创建成功") }
                // The composed avatar uses the creator first, then the selected IDs, and is only
                // built when no avatar URL was given; it runs in the fragment's scope, not the
                // view's.
                if (avatarUrl.isNullOrEmpty()) lifecycleScope.launch { uploadGroupAvatar(listOf(me) + selectedUserIds, data) }
            }
        })
    }

    /**
     * requireContext throws if the fragment is detached when this runs.
     */
    suspend fun composeGroupAvatar(memberIds: List<String>): File? = OpenIMInitializer.composeGroupAvatar(requireContext(), memberIds)

    class FriendVH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.tvName)
        val avatar: ImageView = v.findViewById(R.id.ivAvatar)
        val cb: CheckBox = v.findViewById(R.id.cbSelect)
    }

    companion object {
        /** 查询是否为互相好友，结果按账号缓存（请求失败时不缓存） */
        fun validateFriendship(mutualCache: MutableMap<String, Boolean>, api: UserApi, account: String, cb: (Boolean) -> Unit) {
            // A cached answer is returned at once without a request.
            mutualCache[account]?.let { cb(it); return }
            api.getUserInfo(account).enqueue(object : Callback<BaseResponse<GetUserInfoData>> {
                override fun onResponse(call: Call<BaseResponse<GetUserInfoData>>, response: Response<BaseResponse<GetUserInfoData>>) {
                    // Any HTTP success is cached, so a success with no body caches false;
                    // non-success responses and network failures report false without caching and
                    // are asked again next time.
                    val ok = response.isSuccessful && response.body()?.data?.friendshipStatus == true
                    if (response.isSuccessful) mutualCache[account] = ok
                    cb(ok)
                }

                override fun onFailure(call: Call<BaseResponse<GetUserInfoData>>, t: Throwable) = cb(false)
            })
        }
    }
}
