/*
 * Shows the signed-in user's friend list with search, an A–Z/# quick-scroll bar and a badge
 * counting pending friend requests. Friends come from the local database right away, then from a
 * Retrofit request whose result replaces allFriends and is written back to that cache. Every list
 * change goes through filterFriends, which applies searchQuery, pushes rows into FriendAdapter,
 * then rebuilds letterPositionMap and the index bar from the adapter's header rows. The badge asks
 * OpenIM for the blacklist first and only then for received applications, so each application can
 * be checked against the blacklist.
 */
package com.example.dkchat

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.dkchat.api.FriendApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.model.Friend
import com.example.dkchat.model.FriendListResponse
import com.example.dkchat.ui.GroupChatListActivity
import com.example.dkchat.ui.adapter.FriendAdapter
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 好友管理Fragment
 * 提供好友列表、添加好友、管理好友等功能
 */
class FriendsFragment : Fragment() {
    
    private val TAG = "FriendsFragment"
    
    /**
     * All view fields are lateinit and assigned only in initViews. Reading any of them before
     * onViewCreated has run throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var letterIndexBar: LinearLayout
    private lateinit var tvLetterHint: TextView
    private lateinit var etSearch: EditText

    private lateinit var entryNewFriendsRow: LinearLayout
    private lateinit var entryBlacklistRow: LinearLayout
    private lateinit var entryGroupChatRow: LinearLayout
    /**
     * Badge TextView whose text, size, padding, background and visibility are all rewritten by
     * applyNewFriendsBadge on each count.
     */
    private lateinit var newFriendsBadgeCount: TextView
    
    /**
     * Last full, unfiltered list from the database or the server. filterFriends always derives the
     * visible rows from it, so changing the search text never needs a reload.
     */
    private var allFriends: List<Friend> = listOf()
    /**
     * Trimmed search text. An empty value means no filtering.
     */
    private var searchQuery: String = ""
    // 音效相关
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Lets the drag on the index bar play the sound only when the letter changes. It is not reset
     * on touch-up, so starting a new gesture on the same letter plays nothing.
     */
    private var lastTouchedLetter: String = ""
    // 字母索引相关
    // 完整的字母列表A-Z和#
    private val allLetterList = listOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#")
    // 当前要显示的字母列表
    private var letterList = listOf<String>()
    // 记录每个字母在列表中的位置
    private val letterPositionMap = mutableMapOf<String, Int>()
    // 记录当前选中的字母
    private var currentSelectedLetter: String? = null
    /**
     * Main-looper handler used only for the delayed hint hide. showLetterHint and onDestroy both
     * clear every pending message on it.
     */
    private val handler = Handler(Looper.getMainLooper())



    
    // 使用lazy延迟初始化Adapter
    private val friendAdapter: FriendAdapter by lazy {
        // Created on first access. Both callbacks open UserInfoActivity for the tapped friend.
        FriendAdapter(
            onItemClick = { friend ->
                onFriendItemClick(friend)
            },
            onAvatarClick = { friend ->
                onFriendAvatarClick(friend)
            }
        )
    }

    /**
     * Built from the RetrofitClient instance the first time loadFriendList runs.
     */
    private val friendApi: FriendApi by lazy {
        RetrofitClient.getInstance().create(FriendApi::class.java)
    }
    companion object {
        /**
         * Takes no arguments and puts nothing into a bundle, so it is equivalent to calling the
         * constructor.
         */
        fun newInstance(): FriendsFragment {
            return FriendsFragment()
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_friends, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the setup calls below, since they all read the lateinit views.
        initViews(view)

        setupRecyclerView()
        setupClickListeners()
        // letterList is still empty here, so the bar gets no letters until filterFriends calls
        // updateLetterList.
        initLetterIndexBar()
        setupSearch()
        setupSwipeRefresh()
        
        // 先从本地数据库加载好友列表
        val dbFriends = com.example.dkchat.utils.FriendUtils.getFriendsFromDatabase()
        // Cached friends are shown at once so the screen is filled while the request is pending.
        // With an empty cache nothing is shown until the network result or its fallback arrives.
        if (dbFriends.isNotEmpty()) {
            FileLogger.d(TAG, "启动时从本地数据库加载了 ${dbFriends.size} 个好友")
            updateFriendList(dbFriends)
        }
        
        // 延迟一点再请求好友列表，避免布局未完成
        view.post {
            // The outer post waits until the view has been attached and laid out; the network load
            // and badge prefetch then start 500 ms later.
            view.postDelayed({
                loadFriendList()
                // 随后预加载黑名单与申请列表，更新角标
                prefetchApplicationsAndUpdateBadge()
            }, 500)
        }
    }
    
    /**
     * On first display this also requests the list, alongside the delayed load from onViewCreated.
     * Each response goes through updateFriendList, so whichever returns last decides the shown
     * list.
     */
    override fun onResume() {
        super.onResume()
        // 返回界面时刷新好友列表
        view?.post {
            try {
                // The posted runnable can run after the fragment has been detached, so the refresh
                // is skipped in that case.
                if (isAdded) {
                    refresh()
                }
            } catch (_: Exception) {
                // 忽略刷新异常
            }
        }
    }

    /** 对外提供一键刷新方法 */
    fun refresh() {
        // Both calls only start asynchronous work, so this catch covers exceptions thrown while
        // starting them and not failures reported later in callbacks.
        try {
            loadFriendList()
            prefetchApplicationsAndUpdateBadge()
        } catch (_: Exception) {
            // 忽略异常
        }
    }

    /**
     * 先预加载OpenIM黑名单，再拉取申请列表并计算新朋友未处理数量，然后更新角标
     */
    private fun prefetchApplicationsAndUpdateBadge() {
        // The blacklist request runs first because fetchApplicationsAndApplyBadge counts with
        // isInBlacklist. On success, on error and on a thrown exception the application fetch
        // still runs, so the badge is updated in every case.
        try {
            // 先触发OpenIM黑名单缓存刷新，确保 isInBlacklist 可用
            com.example.dkchat.im.OpenIMInitializer.getBlackList(object : io.openim.android.sdk.listener.OnBase<List<io.openim.android.sdk.models.UserInfo>> {
                override fun onSuccess(data: List<io.openim.android.sdk.models.UserInfo>) {
                    // 黑名单缓存完成后再获取申请列表
                    fetchApplicationsAndApplyBadge()
                }
                override fun onError(code: Int, error: String?) {
                    // 黑名单获取失败也继续获取申请列表
                    FileLogger.e(TAG, "获取黑名单失败：${code} ${error ?: ""}")
                    fetchApplicationsAndApplyBadge()
                }
            })
        } catch (e: Exception) {
            FileLogger.e(TAG, "预加载黑名单异常: ${e.message}")
            // 即使黑名单预加载异常，也尝试获取申请列表
            fetchApplicationsAndApplyBadge()
        }
    }

    /**
     * 拉取申请列表并在回调中根据待处理且不在黑名单的数量设置角标
     */
    private fun fetchApplicationsAndApplyBadge() {
        try {
            com.example.dkchat.im.OpenIMInitializer.getRecvFriendApplicationList(object : io.openim.android.sdk.listener.OnBase<List<io.openim.android.sdk.models.FriendApplicationInfo>> {
                // Example: applications with handleResult 0, 0 and 1, where the first sender is
                // blacklisted, give pendingCount 1.
                override fun onSuccess(data: List<io.openim.android.sdk.models.FriendApplicationInfo>) {
                    // 只统计 handleResult == 0 且不在黑名单中的申请
                    val pendingCount = data.count { app ->
                        app.handleResult == 0 && !com.example.dkchat.im.OpenIMInitializer.isInBlacklist(app.fromUserID)
                    }
                    // The count is computed first, but the view is touched only while the fragment
                    // is still added, because the callback may arrive after detach.
                    if (!isAdded) return
                    applyNewFriendsBadge(pendingCount)
                }
                override fun onError(code: Int, error: String?) {
                    if (!isAdded) return
                    // On error the badge is hidden rather than left showing an older count.
                    newFriendsBadgeCount.visibility = View.GONE
                    FileLogger.e(TAG, "获取好友申请列表失败：${code} ${error ?: ""}")
                }
            })
        } catch (e: Exception) {
            FileLogger.e(TAG, "预加载申请列表异常: ${e.message}")
        }
    }

    /**
     * 应用好友申请数量至角标
     */
    private fun applyNewFriendsBadge(pendingCount: Int) {
        // 0 时不显示
        if (pendingCount <= 0) {
            // Zero, and any negative value, hides the badge and leaves its size and background
            // unchanged.
            newFriendsBadgeCount.visibility = View.GONE
            return
        }
        // 计算数值文本
        val text = if (pendingCount > 99) "99+" else pendingCount.toString()
        
        // 根据数字位数调整 View 尺寸/背景
        val lp = newFriendsBadgeCount.layoutParams
        val sizeSmall = dpToPx(20)  // 1位数：固定 20dp 圆形
        val heightLarge = dpToPx(16)  // ≥2位：固定高度 16dp，宽度自适应
        val padH = dpToPx(6)          // 横向 padding（仅宽角标）
        
        newFriendsBadgeCount.text = text
        // Counts from 1 to 9 get a fixed 20 dp circle. Counts of 10 or more, including the "99+"
        // case, get a 16 dp tall capsule whose width follows the text plus 6 dp on each side.
        if (pendingCount <= 9) {
            // 小圆角标（单列）
            lp.height = sizeSmall
            lp.width = sizeSmall
            newFriendsBadgeCount.layoutParams = lp
            newFriendsBadgeCount.setPadding(0, 0, 0, 0)
            newFriendsBadgeCount.setBackgroundResource(R.drawable.bg_badge_unread_circle)
            newFriendsBadgeCount.textSize = 12f
            newFriendsBadgeCount.gravity = Gravity.CENTER
        } else {
            // 宽角标（胶囊），自适应宽度，高度固定
            lp.height = heightLarge
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            newFriendsBadgeCount.layoutParams = lp
            newFriendsBadgeCount.setPadding(padH, 0, padH, 0)
            newFriendsBadgeCount.setBackgroundResource(R.drawable.bg_badge_unread_round)
            newFriendsBadgeCount.textSize = 12f
            newFriendsBadgeCount.gravity = Gravity.CENTER
        }
        newFriendsBadgeCount.visibility = View.VISIBLE
    }
    
    /**
     * dp转px的工具方法
     */
    private fun dpToPx(dp: Int): Int {
        // When detached, the dp value is returned unscaled, so 20 becomes 20 px.
        if (!isAdded) {
            com.example.dkchat.utils.FileLogger.w("FriendsFragment", "Fragment not attached to context, returning default for dpToPx")
            return dp
        }
        return try {
            // Example at density 2.75: 20 dp gives 55 px, and 6 dp gives 16.5, which truncates to
            // 16 px.
            val scale = resources.displayMetrics.density
            (dp * scale).toInt()
        } catch (e: IllegalStateException) {
            com.example.dkchat.utils.FileLogger.e("FriendsFragment", "Error in dpToPx: ${e.message}")
            dp
        }
    }
    
    /**
     * 初始化字母索引栏
     * 创建字母索引，包括A-Z和#，用于快速定位好友
     */
    private fun initLetterIndexBar() {
        if (!isAdded) {
            com.example.dkchat.utils.FileLogger.w("FriendsFragment", "Fragment not attached to context, skipping initLetterIndexBar")
            return
        }
        
        // Clearing first keeps repeated calls, made on every filterFriends, from stacking
        // duplicate letters.
        letterIndexBar.removeAllViews()
        // Float pixel height of one 20 dp row. The same value sizes each letter view and turns
        // touch y back into an index, so the two have to change together.
        val itemHeight = 20 * resources.displayMetrics.density
        
        try {
            letterList.forEach { letter ->
                val textView = TextView(context).apply {
                    text = letter
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        itemHeight.toInt()
                    )
                }
                letterIndexBar.addView(textView)
            }
        } catch (e: IllegalStateException) {
            com.example.dkchat.utils.FileLogger.e("FriendsFragment", "Error initializing letter index bar: ${e.message}")
        }
        
        // 设置触摸监听
        letterIndexBar.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // Example at density 3: rows are 60 px and y = 250 gives 4, which is "E". A y
                    // above the bar clamps to 0 ("A"), and one below the last row clamps to 26
                    // ("#").
                    val index = (event.y / itemHeight.toInt()).toInt().coerceIn(0, letterList.size - 1)
                    val letter = letterList[index]
                    // 播放声音（仅在字母变化时播放）
                    if (letter != lastTouchedLetter) {
                        playTypingSound()
                        lastTouchedLetter = letter
                    }
                    // 显示提示
                    showLetterHint(letter)
                    // 滚动到对应位置
                    scrollToLetter(letter)
                    // Returning true consumes ACTION_DOWN, which is what lets the bar keep
                    // receiving the following MOVE and UP events.
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The hint is not hidden at once; hideLetterHint schedules the hide.
                    hideLetterHint()
                    true
                }
                else -> false
            }
        }
    }
    
    /**
     * 显示字母提示
     * @param letter 要显示的字母
     */
    private fun showLetterHint(letter: String) {
        // Clearing all messages on the shared handler cancels a hide scheduled by the previous
        // touch-up, so the hint stays visible when a new touch starts within 500 ms.
        tvLetterHint.text = letter
        tvLetterHint.visibility = View.VISIBLE
        
        // 取消之前的延迟隐藏任务
        handler.removeCallbacksAndMessages(null)
    }
    
    /**
     * 隐藏字母提示
     * 延迟500ms后隐藏，避免快速滑动时频繁闪烁
     */
    private fun hideLetterHint() {
        // 延迟隐藏，避免快速滑动时频繁闪烁
        handler.postDelayed({
            // Runs 500 ms after touch-up unless a new touch has cleared the handler first.
            tvLetterHint.visibility = View.GONE
        }, 500)
    }
    
    /**
     * 滚动到指定字母对应的位置
     * @param letter 目标字母
     */
    private fun scrollToLetter(letter: String) {
        // Letters with no friends under them are absent from the map. Touching them shows the hint
        // but does not scroll or change the highlight.
        val position = letterPositionMap[letter] ?: return
        
        val targetPosition = position
        
        // 在列表的消息队列中执行滚动
        recyclerView.post {
            // Any exception, including a failed cast if the layout manager is not a
            // LinearLayoutManager, is caught and logged, so the touch does nothing.
            try {
                // 使用RecyclerView的LinearLayoutManager进行滚动
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // An offset of 0 places the letter's header row at the top edge of the list.
                layoutManager.scrollToPositionWithOffset(targetPosition, 0)
                
                // 更新选中字母
                currentSelectedLetter = letter
                // 高亮显示当前字母
                friendAdapter.setHighlightedLetter(letter)
            } catch (e: Exception) {
                // 异常处理，确保不会崩溃
                FileLogger.e(TAG, "滚动到字母位置失败: $letter, position=$targetPosition")
            }
        }
    }
    
    /**
     * 设置下拉刷新
     */
    private fun setupSwipeRefresh() {
        // The spinner is stopped immediately and only the list is reloaded. Unlike refresh, a
        // swipe does not refetch the badge.
        swipeRefresh.setOnRefreshListener {
            // 停止下拉刷新动画并重新加载好友列表
            swipeRefresh.isRefreshing = false
            loadFriendList()
        }
    }
    
    
    
    /**
     * 设置点击监听器
     * 处理所有按钮的点击事件
     */
    private fun setupClickListeners() {
        // 设置新的朋友入口点击监听器
        entryNewFriendsRow.setOnClickListener {
            // 清除好友模块角标（会触发 MainActivity 更新底部菜单红点）
            try {
                (activity as? MainActivity)?.updateFriendsMenuBadge(false)
            } catch (_: Exception) { }
            // The bottom-menu badge is cleared before navigating. If the host activity is not
            // MainActivity, the as? cast yields null and only the navigation happens.
            startActivity(Intent(requireContext(), AddFriendActivity::class.java))
        }
        
        // 设置黑名单入口点击监听器
        entryBlacklistRow.setOnClickListener {
            startActivity(Intent(requireContext(), BlacklistActivity::class.java))
        }
        
        // 设置群聊入口点击监听器
        entryGroupChatRow.setOnClickListener {
            // 打开群聊列表
            triggerOpenGroupsDrawer()
        }
    }
    
    /**
     * 设置RecyclerView
     * 配置列表布局和Adapter
     */
    private fun setupRecyclerView() {
        // Vertical linear layout. scrollToLetter depends on this being a LinearLayoutManager.
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = friendAdapter
    }
    
    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.recyclerView)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        progressBar = view.findViewById(R.id.progressBar)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        letterIndexBar = view.findViewById(R.id.letterIndexBar)
        tvLetterHint = view.findViewById(R.id.tvLetterHint)
        etSearch = view.findViewById(R.id.etSearch)

        entryNewFriendsRow = view.findViewById(R.id.entryNewFriendsRow)
        entryBlacklistRow = view.findViewById(R.id.entryBlacklistRow)
        entryGroupChatRow = view.findViewById(R.id.entryGroupChatRow)
        // initMediaPlayer is called from here, so the sound player is rebuilt every time the view
        // is created.
        newFriendsBadgeCount = view.findViewById(R.id.newFriendsBadgeCount)
        
        // 初始化音效播放器
        initMediaPlayer()
    }
    
    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit re-filters on the main thread. Trimming makes "  li " search the same
                // as "li".
                searchQuery = s.toString().trim()
                filterFriends()
            }
        })
    }
    
    private fun loadFriendList() {
        if (!isAdded) {
            com.example.dkchat.utils.FileLogger.e("FriendsFragment", "Fragment未附加到Context，取消加载")
            return
        }
        
        showLoading()
        
        // The token is only checked for presence. Without one the request is never built and a
        // toast is shown instead.
        val currentUser = UserManager.getCurrentUser(context ?: return)
        val token = currentUser?.token
        if (token.isNullOrEmpty()) {
            com.example.dkchat.utils.FileLogger.e("FriendsFragment", "用户未登录或token为空")
            hideLoading()
            showError("用户未登录，请先登录")
            return
        }
        
        com.example.dkchat.utils.FileLogger.d("FriendsFragment", "开始请求好友列表...")
        // Requests page 1 with a page size of 9999 as a single call. No further pages are fetched.
        val call = friendApi.getFriendList(1, 9999)
        
        // 打印请求详情
        val request = call.request()
        val url = request.url
        val headers = request.headers
        com.example.dkchat.utils.FileLogger.d("FriendsFragment", "请求详情 ============================")
        com.example.dkchat.utils.FileLogger.d("FriendsFragment", "请求URL: $url")
        com.example.dkchat.utils.FileLogger.d("FriendsFragment", "请求方法: ${request.method}")
        com.example.dkchat.utils.FileLogger.d("FriendsFragment", "请求头: $headers")
        com.example.dkchat.utils.FileLogger.d("FriendsFragment", "请求体: ${request.body}")
        com.example.dkchat.utils.FileLogger.d("FriendsFragment", "请求详情结束 ========================")
        
        call.enqueue(object : Callback<FriendListResponse> {
            override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
                // Responses arriving after detach are dropped before any view is touched.
                if (!isAdded) {
                    com.example.dkchat.utils.FileLogger.w("FriendsFragment", "Fragment not attached to context in onResponse")
                    return
                }
                
                hideLoading()
                
                // 打印响应详情
                com.example.dkchat.utils.FileLogger.d("FriendsFragment", "响应详情 ============================")
                com.example.dkchat.utils.FileLogger.d("FriendsFragment", "好友列表响应码: ${response.code()}")
                com.example.dkchat.utils.FileLogger.d("FriendsFragment", "响应消息: ${response.message()}")
                com.example.dkchat.utils.FileLogger.d("FriendsFragment", "响应头: ${response.headers()}")
                
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    com.example.dkchat.utils.FileLogger.d("FriendsFragment", "响应体: $responseBody")
                    // A successful response with a null body or null data becomes an empty list,
                    // which goes through updateFriendList like any other result.
                    val friendList = responseBody?.data?.friends ?: emptyList<Friend>()
                    com.example.dkchat.utils.FileLogger.d("FriendsFragment", "获取到好友数量: ${friendList.size}")
                    com.example.dkchat.utils.FileLogger.d("FriendsFragment", "响应详情结束 ========================")
                    updateFriendList(friendList)
                } else {
                    val errorBody = response.errorBody()
                    // string() reads the error body so its text can go into both the log and the
                    // toast.
                    val errorString = errorBody?.string()
                    com.example.dkchat.utils.FileLogger.e("FriendsFragment", "请求失败: ${response.code()}, 错误信息: $errorString")
                    com.example.dkchat.utils.FileLogger.e("FriendsFragment", "响应详情结束 ========================")
                    showError("获取好友列表失败: ${response.code()}, $errorString")
                }
            }
            
            override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {
                // hideLoading checks isAdded itself, so calling it before the check below is
                // harmless.
                hideLoading()
                com.example.dkchat.utils.FileLogger.e("FriendsFragment", "网络请求失败: ${t.message}")
                com.example.dkchat.utils.FileLogger.e("FriendsFragment", "异常详情: ${t.stackTraceToString()}")
                
                // 检查Fragment是否仍然附加到Activity
                if (!isAdded) {
                    com.example.dkchat.utils.FileLogger.w("FriendsFragment", "Fragment 已经从 Activity 分离，跳过 UI 更新")
                    return
                }
                
                // 网络请求失败时，尝试从本地数据库加载好友
                val dbFriends = com.example.dkchat.utils.FriendUtils.getFriendsFromDatabase()
                if (dbFriends.isNotEmpty()) {
                    com.example.dkchat.utils.FileLogger.d("FriendsFragment", "从本地数据库加载了 ${dbFriends.size} 个好友")
                    updateFriendList(dbFriends)
                    com.example.dkchat.utils.ToastUtils.showToast(requireContext(), "网络不可用，显示本地缓存的好友列表")
                } else {
                    com.example.dkchat.utils.FileLogger.e("FriendsFragment", "本地数据库也没有好友缓存")
                    showError("网络请求失败: ${t.message}")
                }
            }
        })
    }
    
    private fun updateFriendList(friends: List<Friend>) {
        // 保存原始数据
        allFriends = friends
        // 写入本地数据库缓存
        try {
            // A failed cache write is ignored, so the list is still displayed.
            com.example.dkchat.utils.FriendUtils.updateFriendsCache(friends)
        } catch (_: Exception) { }
        
        // 应用筛选
        filterFriends()
    }
    
    /**
     * 按关键词筛选好友
     * 支持按昵称、备注和用户ID搜索
     */
    private fun filterFriends() {
        // Example: the query "li" matches a friend whose nickname is "Lily", whose remark contains
        // "li", or whose userID contains "li", compared in lowercase.
        val filteredFriends = if (searchQuery.isEmpty()) {
            // 显示所有好友
            allFriends
        } else {
            // 按关键词筛选好友
            allFriends.filter { friend ->
                val nickname = friend.friendUser.nickname.lowercase()
                val remark = friend.remark.lowercase()
                val userId = friend.friendUser.userID.lowercase()
                val remarkName = friend.friendUser.remarkName.lowercase()
                // The query is lowercased inside the lambda, so this happens once per friend
                // checked.
                val query = searchQuery.lowercase()
                
                nickname.contains(query) || remark.contains(query) || 
                userId.contains(query) || remarkName.contains(query)
            }
        }
        
        // 更新列表数据
        friendAdapter.updateData(filteredFriends)
        
        // 更新位置映射和字母列表（基于Adapter中组织好的分组数据）
        updateLetterPositionMap()
        // Both run after updateData because the position map reads the adapter's rebuilt rows. The
        // bar is then recreated with the full letter list.
        updateLetterList()
        
        // 显示或隐藏空状态
        if (friendAdapter.itemCount == 0) {
            // itemCount includes header rows, so the empty state appears only when the adapter
            // holds no rows at all.
            tvEmpty.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
    
    
    /**
     * 更新要显示的字母列表
     * 显示完整的A-Z和#
     */
    private fun updateLetterList() {
        // Always the full set of 27 letters, whatever the current data. Letters without friends
        // simply have no map entry.
        letterList = allLetterList
        // 重新初始化字母索引栏
        initLetterIndexBar()
    }
    
    /**
     * 更新字母位置映射
     * 遍历Adapter中的数据，记录每个字母标题所在的位置
     */
    private fun updateLetterPositionMap() {
        // Cleared first, so letters that no longer have any friends lose their positions.
        letterPositionMap.clear()
        
        // 遍历adapter中的数据，从adapter获取字母位置
        for (i in 0 until friendAdapter.itemCount) {
            val viewType = friendAdapter.getItemViewType(i)
            
            // 只处理标题类型
            if (viewType == FriendAdapter.TYPE_HEADER) {
                // Header rows for which the adapter returns no letter are skipped.
                val letter = friendAdapter.getLetterAt(i) ?: continue
                
                if (!letterPositionMap.containsKey(letter)) {
                    // Only the first header for each letter is kept. For example, headers "A" at 0
                    // and "B" at 3 give A→0 and B→3.
                    letterPositionMap[letter] = i
                }
            }
        }
    }
    

    
    /**
     * 打开群聊列表页
     */
    private fun triggerOpenGroupsDrawer() {
        // Uses context, which is null after detach, unlike the other entries that use
        // requireContext.
        startActivity(android.content.Intent(context, GroupChatListActivity::class.java))
    }
    
    
    
    /**
     * 好友项点击事件
     * 点击好友项时跳转到好友详情页
     * @param friend 被点击的好友对象
     */
    fun onFriendItemClick(friend: Friend) {
        // Any exception, such as requireContext failing after detach, is swallowed, so the tap
        // does nothing.
        try {
            // 从好友对象中获取userID
            val userID = friend.friendUser.userID
            
            // 跳转到用户信息页
            val intent = Intent(requireContext(), UserInfoActivity::class.java)
            // Both click handlers pass the userID under the same "extra_account" key.
            intent.putExtra("extra_account", userID)
            startActivity(intent)
        } catch (_: Exception) { }
    }
    
    /**
     * 好友头像点击事件
     * 点击好友头像时跳转到好友详情页
     * @param friend 被点击的好友对象
     */
    fun onFriendAvatarClick(friend: Friend) {
        try {
            val userID = friend.friendUser.userID ?: ""
            val intent = Intent(requireContext(), UserInfoActivity::class.java)
            intent.putExtra("extra_account", userID)
            startActivity(intent)
        } catch (_: Exception) { }
    }
    
    /**
     * 显示加载状态
     * 隐藏进度条并停止下拉刷新动画
     */
    private fun showLoading() {
        if (!isAdded) return
        progressBar.visibility = View.GONE
        swipeRefresh.isRefreshing = false
    }
    
    /**
     * 隐藏加载状态
     * 隐藏进度条并停止下拉刷新动画
     */
    private fun hideLoading() {
        if (!isAdded) return
        progressBar.visibility = View.GONE
        swipeRefresh.isRefreshing = false
    }
    
    
    
    /**
     * 显示错误信息
     * 当发生错误时，显示Toast提示
     * @param message 错误信息
     */
    private fun showError(message: String) {
        // After detach the message is only logged and no toast is shown.
        if (!isAdded) {
            com.example.dkchat.utils.FileLogger.e("FriendsFragment", "Fragment not attached to context when showing error: $message")
            return
        }
        
        try {
            context?.let {
                com.example.dkchat.utils.ToastUtils.showToast(it, message)
            }
        } catch (e: IllegalStateException) {
            com.example.dkchat.utils.FileLogger.e("FriendsFragment", "Error showing error message: ${e.message}")
        }
    }
    
    override fun onDestroy() {
        // The handler is cleared so no pending hint hide runs after destruction, and the sound
        // player is released.
        super.onDestroy()
        // 清理Handler回调，防止内存泄漏
        handler.removeCallbacksAndMessages(null)
        // 释放音效播放器
        releaseMediaPlayer()
    }
    
    /**
     * 初始化音效播放器
     */
    private fun initMediaPlayer() {
        // Releasing any existing player first keeps a recreated view from leaving the previous
        // player open.
        releaseMediaPlayer()
        try {
            mediaPlayer = MediaPlayer().apply {
                val afd = context?.assets?.openFd("keyboard-typing.mp3")
                // If context is null, no data source is set and prepare is never called.
                if (afd != null) {
                    try {
                        setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    } finally {
                        // The asset descriptor is closed right after setDataSource. prepare then
                        // loads the clip synchronously on the calling thread.
                        afd.close()
                    }
                    prepare()
                }
                // 不设置循环，每次播放后需要重新定位
            }
        } catch (e: Exception) {
            FileLogger.e("FriendsFragment",e.message.toString())
        }
    }
    
    /**
     * 播放输入音效
     */
    private fun playTypingSound() {
        try {
            mediaPlayer?.apply {
                // While the clip is playing it is rewound to restart. Otherwise start plays it,
                // which replays from the beginning once a previous playback has completed.
                if (isPlaying) {
                    seekTo(0)
                } else {
                    start()
                }
            }
        } catch (e: Exception) {
            FileLogger.e("FriendsFragment",e.message.toString())
        }
    }
    
    /**
     * 释放音效播放器资源
     */
    private fun releaseMediaPlayer() {
        mediaPlayer?.apply {
            // stop is called only while playing, and release always follows. The field is set to
            // null afterwards, so later play and release calls do nothing.
            if (isPlaying) {
                stop()
            }
            release()
        }
        mediaPlayer = null
    }
}
