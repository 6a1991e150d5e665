package com.example.dkchat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.api.UserApi
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.GetUserInfoData
import com.example.dkchat.ui.adapter.FriendApplicationAdapter
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.FriendApplicationInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddFriendActivity : AppCompatActivity() {

    private lateinit var et: EditText
    private lateinit var tvEmptyResult: TextView
    private lateinit var resultContainer: View
    private lateinit var ivAvatar: ImageView
    private lateinit var tvUsername: TextView
    private lateinit var tvAccount: TextView
    private lateinit var btnAddFriend: MaterialButton
    private lateinit var tvSearchStatus: TextView
    private lateinit var tvApplicationHeader: TextView
    private lateinit var tvEmptyApplications: TextView
    private lateinit var rvApplications: RecyclerView
    private lateinit var tvBlacklistBadge: TextView
    private lateinit var input: TextInputLayout
    private var currentQueryUser: GetUserInfoData? = null
    private var addFriendText: CharSequence = ""
    private var addFriendAlpha: Float = 1f
    private var lastQuery: String = ""
    private var applicationAdapter: FriendApplicationAdapter? = null
    // 黑名单 userID 集合，用于过滤申请列表
    private var blacklistIDs: MutableSet<String> = mutableSetOf()
    // 原始申请列表（未过滤黑名单），用于在黑名单列表初始化完成后按过滤条件展示
    private var pendingApplicationsRaw: List<FriendApplicationInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_friend)

        input = findViewById<TextInputLayout>(R.id.inputSearchLayout)
        val btnBack: ImageView = findViewById(R.id.btnBack)
        tvEmptyResult = findViewById(R.id.tvEmptyResult)
        tvSearchStatus = findViewById(R.id.tvSearchStatus)

        et = findViewById(R.id.etSearchUser)

        resultContainer = findViewById(R.id.resultContainer)
        ivAvatar = findViewById(R.id.ivAvatar)
        tvUsername = findViewById(R.id.tvUsername)
        tvAccount = findViewById(R.id.tvAccount)
        btnAddFriend = findViewById(R.id.btnAddFriend)
        addFriendText = btnAddFriend.text
        addFriendAlpha = btnAddFriend.alpha

        // 好友申请相关 UI 初始化
        tvApplicationHeader = findViewById(R.id.tvApplicationHeader)
        tvEmptyApplications = findViewById(R.id.tvEmptyApplications)
        rvApplications = findViewById(R.id.rvApplications)
        tvBlacklistBadge = findViewById(R.id.tvBlacklistBadge)

        btnBack.setOnClickListener { finish() }

        // 黑名单管理入口
        findViewById<TextView?>(R.id.btnBlacklist)?.setOnClickListener {
            startActivity(Intent(this, BlacklistActivity::class.java))
        }

        // 添加好友申请
        btnAddFriend.setOnClickListener {
            // showEmpty clears currentQueryUser, so adding a friend requires a result that is
            // currently shown.
            val user = currentQueryUser ?: run {
                ToastUtils.showToast(this, "请先搜索用户")
                return@setOnClickListener
            }
            OpenIMInitializer.addFriend(user.account, "请求加好友", object : OnBase<String> {
                override fun onSuccess(data: String) {
                    ToastUtils.showToast(this@AddFriendActivity, "已发送好友申请")
                    // 将按钮置为禁用并显示已申请，避免重复点击
                    btnAddFriend.isEnabled = false
                    btnAddFriend.isClickable = false
                    btnAddFriend.text = "已申请"
                    btnAddFriend.alpha = 0.8f
                }

                override fun onError(code: Int, error: String?) {
                    ToastUtils.showToast(this@AddFriendActivity, "申请失败：$error")
                }
            })
        }

        // 点击输入框尾部图标时触发搜索
        input.setEndIconOnClickListener {
            performSearch()
        }

        // 处理键盘搜索键
        et.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                performSearch()
                true
            } else {
                false
            }
        }

        // 支持传入预填查询并自动搜索
        val preset = intent.getStringExtra(EXTRA_PRESET_QUERY)
        if (!preset.isNullOrBlank()) {
            performSearch(preset)
        }

        // 首次进入拉取一次新的好友申请列表（未处理）
        setupApplications()
        // 首次拉取黑名单并更新角标
        loadBlacklistAndBadge()
    }

    private fun showUser(user: GetUserInfoData) {
        currentQueryUser = user
        // When the user has no username, the account is shown instead.
        val name = if (user.username.isNotEmpty()) user.username else user.account
        tvUsername.text = name
        tvAccount.visibility = View.GONE

        // Surrounding whitespace and backticks are stripped from the URL. GIF URLs, checked
        // case-insensitively, skip Coil and show the placeholder, as an empty URL does.
        val url = user.faceURL.trim().replace("`", "")
        val isGif = url.lowercase().endsWith(".gif")
        if (url.isNotEmpty() && !isGif) {
            val loader = Coil.imageLoader(ivAvatar.context)
            val request = ImageRequest.Builder(ivAvatar.context)
                .data(url)
                .target(ivAvatar)
                .apply { transformations(CircleCropTransformation()) }
                .build()
            loader.enqueue(request)
        } else {
            ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
        }

        // 根据好友关系与对方的搜索权限决定按钮和提示
        val inFriends = user.inUser1Friends
        val q = lastQuery.trim()
        // Exactly 11 digits counts as a phone number, so "13812345678" checks enablePhoneSearch. A
        // 10-digit or alphanumeric query checks enableAccountSearch.
        val isPhone = q.length == 11 && q.all { it.isDigit() }
        val searchable = if (isPhone) user.enablePhoneSearch else user.enableAccountSearch

        // The friendship check comes first, so an existing friend never sees the search-permission
        // message.
        if (inFriends) {
            btnAddFriend.visibility = View.GONE
            tvSearchStatus.visibility = View.VISIBLE
            tvSearchStatus.text = "你们已经是好友关系"
        } else if (!searchable) {
            btnAddFriend.visibility = View.GONE
            tvSearchStatus.visibility = View.VISIBLE
            tvSearchStatus.text = if (isPhone) "对方不允许手机号搜索" else "对方不允许账号搜索"
        } else {
            btnAddFriend.visibility = View.VISIBLE
            btnAddFriend.isEnabled = true
            btnAddFriend.isClickable = true
            btnAddFriend.text = addFriendText
            btnAddFriend.alpha = addFriendAlpha
            tvSearchStatus.visibility = View.GONE
            tvSearchStatus.text = ""
        }

        tvEmptyResult.visibility = View.GONE
        resultContainer.visibility = View.VISIBLE
    }

    private fun showEmpty() {
        currentQueryUser = null
        resultContainer.visibility = View.GONE
        tvEmptyResult.visibility = View.VISIBLE
    }

    private fun performSearch(queryKeyword: String? = null) {
        // A preset query is searched without being written into the field. Surrounding whitespace
        // is trimmed, and a blank query stops here.
        val q = (queryKeyword ?: et.text?.toString())?.trim().orEmpty()
        if (q.isEmpty()) {
            ToastUtils.showToast(this, "请输入关键词")
            return
        }
        // This is stored before the request because showUser reads it to decide between phone and
        // account search.
        lastQuery = q

        val user = UserManager.getCurrentUser(this)
        if (user == null || user.token.isEmpty()) {
            ToastUtils.showToast(this, "请先登录")
            return
        }
        // The token is set before the API is created, so that the request carries the current
        // user's token.
        RetrofitClient.setUserToken(user.token)

        val api = RetrofitClient.getInstance().create(UserApi::class.java)
        api.getUserInfo(q).enqueue(object : Callback<BaseResponse<GetUserInfoData>> {
            override fun onResponse(
                call: Call<BaseResponse<GetUserInfoData>>,
                response: Response<BaseResponse<GetUserInfoData>>
            ) {
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    // A body with an empty account is treated as "no such user", the same as a
                    // null body.
                    if (data != null && data.account.isNotEmpty()) showUser(data) else showEmpty()
                } else {
                    ToastUtils.showToast(this@AddFriendActivity, "搜索失败：" + response.code())
                    showEmpty()
                }
            }

            override fun onFailure(call: Call<BaseResponse<GetUserInfoData>>, t: Throwable) {
                ToastUtils.showToast(this@AddFriendActivity, "搜索异常：" + t.message)
                showEmpty()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // 返回页面时刷新角标计数并重新拉取新的申请列表（未处理）
        loadBlacklistAndBadge()
        refreshApplications()
    }

    private fun setupApplications() {
        // 显示“收到的好友申请”标题并初始化列表
        tvApplicationHeader.visibility = View.VISIBLE
        rvApplications.layoutManager = LinearLayoutManager(this)
        applicationAdapter = FriendApplicationAdapter(ArrayList(), object : FriendApplicationAdapter.Listener {
            override fun onAccept(userId: String, item: FriendApplicationInfo, position: Int) {
                OpenIMInitializer.acceptFriendApplication(userId, "同意", object : OnBase<String> {
                    override fun onSuccess(data: String) {
                        ToastUtils.showToast(this@AddFriendActivity, "已同意")
                        // The row is removed at once for feedback, and the re-fetch below then
                        // replaces the list with the server's unhandled applications.
                        applicationAdapter?.removeAt(position)
                        updateEmptyApplicationsVisibility()
                        refreshApplications()
                    }
                    override fun onError(code: Int, error: String?) {
                        ToastUtils.showToast(this@AddFriendActivity, "同意失败： ${error ?: ""}")
                    }
                })
            }
            override fun onRefuse(userId: String, item: FriendApplicationInfo, position: Int) {
                OpenIMInitializer.refuseFriendApplication(userId, "拒绝", object : OnBase<String> {
                    override fun onSuccess(data: String) {
                        ToastUtils.showToast(this@AddFriendActivity, "已拒绝")
                        applicationAdapter?.removeAt(position)
                        updateEmptyApplicationsVisibility()
                        refreshApplications()
                    }
                    override fun onError(code: Int, error: String?) {
                        ToastUtils.showToast(this@AddFriendActivity, "拒绝失败： ${error ?: ""}")
                    }
                })
            }
            override fun onBlacklist(userId: String, item: FriendApplicationInfo, position: Int, avatarView: View) {
                // 动画：头像飞向黑名单按钮并缩小至 30%
                animateAvatarToBlacklist(avatarView)
                OpenIMInitializer.addBlacklist(userId, object : OnBase<String> {
                    override fun onSuccess(data: String) {
                        // 刷新黑名单角标和 ID 集合，并先在本地加入该用户
                        loadBlacklistAndBadge()
                        // loadBlacklistAndBadge is asynchronous, so the ID is added here right
                        // away. That lets the filter and badge reflect the block before the server
                        // list returns. For example, 4 cached IDs plus this one shows "5".
                        if (userId.isNotEmpty()) {
                            blacklistIDs.add(userId)
                            val c = blacklistIDs.size
                            val s = if (c > 99) "99+" else c.toString()
                            tvBlacklistBadge.text = s
                            tvBlacklistBadge.visibility = if (c > 0) View.VISIBLE else View.GONE
                        }
                        // 拉黑成功后拒绝该申请
                        OpenIMInitializer.refuseFriendApplication(userId, "已拉黑并拒绝", object : OnBase<String> {
                            override fun onSuccess(data: String) {
                                ToastUtils.showToast(this@AddFriendActivity, "已拉黑并拒绝该申请")
                                applicationAdapter?.removeAt(position)
                                // 按当前黑名单重新过滤列表
                                applyApplicationFilterAndUpdate()
                                updateEmptyApplicationsVisibility()
                                // 重新拉取申请列表
                                refreshApplications()
                            }
                            override fun onError(code: Int, error: String?) {
                                ToastUtils.showToast(this@AddFriendActivity, "拒绝失败：${error ?: ""}")
                            }
                        })
                    }
                    override fun onError(code: Int, error: String?) {
                        ToastUtils.showToast(this@AddFriendActivity, "拉黑失败：${error ?: ""}")
                    }
                })
            }
        })
        rvApplications.adapter = applicationAdapter
        // 首次拉取收到的好友申请列表
        OpenIMInitializer.getRecvFriendApplicationList(object : OnBase<List<FriendApplicationInfo>> {
            override fun onSuccess(data: List<FriendApplicationInfo>) {
                // 缓存原始数据并按当前黑名单状态过滤后展示
                pendingApplicationsRaw = data
                applyApplicationFilterAndUpdate()
            }
            override fun onError(code: Int, error: String?) {
                ToastUtils.showToast(this@AddFriendActivity, "获取申请列表失败：${error ?: ""}")
                // 失败时按空列表展示
                pendingApplicationsRaw = emptyList()
                applyApplicationFilterAndUpdate()
            }
        })
    }

    // 拉取黑名单列表以更新标题角标计数并缓存 ID 集合
    private fun loadBlacklistAndBadge() {
        OpenIMInitializer.getBlackList(object : OnBase<List<io.openim.android.sdk.models.UserInfo>> {
            override fun onSuccess(data: List<io.openim.android.sdk.models.UserInfo>) {
                val count = data.size
                // The badge text is capped at "99+", so a count of 150 shows "99+". A count of 0
                // hides the badge.
                val text = if (count > 99) "99+" else count.toString()
                if (count > 0) {
                    tvBlacklistBadge.text = text
                    tvBlacklistBadge.visibility = View.VISIBLE
                } else {
                    tvBlacklistBadge.visibility = View.GONE
                }
                // 缓存黑名单 userID 用于过滤申请
                blacklistIDs = data.mapNotNull { it.userID }.toMutableSet()
                // 黑名单更新后，基于最新黑名单重新过滤并展示申请
                applyApplicationFilterAndUpdate()
            }
            override fun onError(code: Int, error: String?) {
                // 静默失败并隐藏角标
                tvBlacklistBadge.visibility = View.GONE
                blacklistIDs.clear()
                // 即使黑名单拉取失败，也要基于空集过滤并展示
                applyApplicationFilterAndUpdate()
            }
        })
    }

    // 基于缓存的原始申请列表与最新黑名单计算并更新列表展示
    private fun applyApplicationFilterAndUpdate() {
        val filtered = pendingApplicationsRaw.filter { item ->
            // handleResult == 0 视为未处理；并过滤黑名单用户
            val isUnhandled = (item.handleResult == 0)
            // A null sender ID is looked up as an empty key. The blacklist set is built with
            // mapNotNull, so it never holds a null ID.
            val isBlacklisted = blacklistIDs.contains(item.fromUserID ?: "")
            isUnhandled && !isBlacklisted
        }
        applicationAdapter?.setItems(filtered)
        updateEmptyApplicationsVisibility()
    }

    private fun updateEmptyApplicationsVisibility() {
        // A null adapter counts as empty and shows the empty-state text.
        val empty = (applicationAdapter?.itemCount ?: 0) == 0
        tvEmptyApplications.visibility = if (empty) View.VISIBLE else View.GONE
        rvApplications.visibility = if (empty) View.GONE else View.VISIBLE
    }

    // 重新拉取收到的好友申请列表
    fun refreshApplications() {
        OpenIMInitializer.getRecvFriendApplicationList(object : OnBase<List<FriendApplicationInfo>> {
            override fun onSuccess(data: List<FriendApplicationInfo>) {
                // 缓存原始数据并按当前黑名单过滤后展示
                pendingApplicationsRaw = data
                applyApplicationFilterAndUpdate()
            }

            override fun onError(code: Int, error: String?) {
                // 失败时同样按空列表走过滤逻辑
                pendingApplicationsRaw = emptyList()
                applyApplicationFilterAndUpdate()
            }
        })
    }

    // 头像从原位置飞到黑名单按钮并逐渐缩小淡出，结束后移除
    private fun animateAvatarToBlacklist(sourceView: View) {
        try {
            val target = findViewById<View?>(R.id.btnBlacklist) ?: return
            val root = findViewById<ViewGroup>(android.R.id.content)
            val clone = ImageView(this)
            // The default avatar is used when the source is not an ImageView or has no drawable
            // yet.
            if (sourceView is ImageView && sourceView.drawable != null) {
                clone.setImageDrawable(sourceView.drawable)
            } else {
                clone.setImageResource(R.drawable.ic_default_avatar)
            }
            // A view that has not been laid out reports 0, so 48 px is used instead to keep the
            // clone visible.
            val w = if (sourceView.width > 0) sourceView.width else 48
            val h = if (sourceView.height > 0) sourceView.height else 48
            clone.layoutParams = ViewGroup.LayoutParams(w, h)
            clone.scaleX = 1f
            clone.scaleY = 1f
            clone.alpha = 1f

            val rootLoc = IntArray(2); root.getLocationOnScreen(rootLoc)
            val startLoc = IntArray(2); sourceView.getLocationOnScreen(startLoc)
            val endLoc = IntArray(2); target.getLocationOnScreen(endLoc)
            // Positions are made relative to the content root because the clone is placed there by
            // translation from the root's top-left corner.
            val startX = (startLoc[0] - rootLoc[0]).toFloat()
            val startY = (startLoc[1] - rootLoc[1]).toFloat()
            // This centres the clone on the target. For example, a target at x=300 with width 40
            // and a clone of width 48 gives 300 + 20 - 24 = 296.
            val endX = (endLoc[0] - rootLoc[0] + target.width / 2 - w / 2).toFloat()
            val endY = (endLoc[1] - rootLoc[1] + target.height / 2 - h / 2).toFloat()

            // The clone is added before the translation is set, and the animators then move it
            // from the start point to the end point.
            root.addView(clone)
            clone.translationX = startX
            clone.translationY = startY

            val tx = ObjectAnimator.ofFloat(clone, View.TRANSLATION_X, startX, endX)
            val ty = ObjectAnimator.ofFloat(clone, View.TRANSLATION_Y, startY, endY)
            val sx = ObjectAnimator.ofFloat(clone, View.SCALE_X, 1f, 0.3f)
            val sy = ObjectAnimator.ofFloat(clone, View.SCALE_Y, 1f, 0.3f)
            val aa = ObjectAnimator.ofFloat(clone, View.ALPHA, 1f, 0f)
            AnimatorSet().apply {
                playTogether(tx, ty, sx, sy, aa)
                // All five animators share this 700 ms duration and this interpolator through
                // playTogether.
                duration = 700
                interpolator = AccelerateDecelerateInterpolator()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // onAnimationEnd also runs when the set is cancelled, so the clone is
                        // removed in either case.
                        try { root.removeView(clone) } catch (_: Exception) {}
                    }
                })
                start()
            }
        } catch (_: Exception) {}
    }

    companion object {
        const val EXTRA_PRESET_QUERY = "extra_preset_query"
    }
}
