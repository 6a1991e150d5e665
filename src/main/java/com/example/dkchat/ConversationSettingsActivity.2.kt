package com.example.dkchat

import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.example.dkchat.api.FriendApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.api.UserApi
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.Friend
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.GetUserInfoData
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConversationSettingsActivity : AppCompatActivity() {

    //  Data 

    var conversationTitle: String? = null
    var conversationType: Int = 0
    private var lastUserCardDisplayName: String? = null
    private var peerUserID: String = ""

    //  User card (single chat  entry) 

    private fun showUserInfoCard() {
        // 3 = 群聊会话，不显示用户卡片
        if (conversationType == 3) {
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
            for (i in 0 until parent.childCount) {
                val v = parent.getChildAt(i)
                // The first TextView after the nickname in the same LinearLayout is reused as the
                // alias row. Because of this, a second call finds the row added by the first call
                // instead of adding another.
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
        if (tvNickname.text?.toString() != initialDisplayName) {
            tvNickname.text = initialDisplayName
        }
        val uid = peerUserID
        // This is read before the remark replaces the nickname, so it still holds the title or
        // peer ID shown as "昵称: …" below.
        val currentText = tvNickname.text?.toString().orEmpty()

        // 显示备注：有备注时显示「备注」为主名，「昵称: xxx」在下方
        if (uid.isNotEmpty()) {
            val remark = FriendUtils.getRemarkName(uid)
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

        // This records the remark when one exists, otherwise the title or peer ID, before the
        // async conversation lookup can change the text.
        lastUserCardDisplayName = tvNickname.text?.toString()

        if (uid.isNotEmpty()) {
            try {
                // UI work is posted with runOnUiThread, so it runs on the main thread whichever
                // thread the SDK callback uses.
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
                            tvNickname.text = nick ?: tvNickname.text
                            val nickRaw = nick ?: tvNickname.text?.toString().orEmpty()
                            // 有备注时主名为备注、第二行为「昵称: xxx」，无备注时主名为昵称、隐藏第二行
                            val remark = FriendUtils.getRemarkName(uid)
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
                            if (!face.isNullOrBlank()) {
                                try {
                                    // clipToOutline clips the loaded image to the view's outline,
                                    // such as a rounded background.
                                    imageAvatar.clipToOutline = true
                                    val req = ImageRequest.Builder(imageAvatar.context).data(face).target(imageAvatar)
                                        .placeholder(R.drawable.round_rect_placeholder).build()
                                    Coil.imageLoader(imageAvatar.context).enqueue(req)
                                    imageAvatar.visibility = View.VISIBLE
                                    tvAvatarText.visibility = View.GONE
                                } catch (e: Exception) {
                                    // This catch only covers building and enqueueing the request.
                                    // Coil loads asynchronously, so a failed download does not
                                    // fall back here.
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

    private fun showUserTextAvatar(tv: TextView, iv: ImageView, displayName: String) {
        iv.visibility = View.GONE
        tv.visibility = View.VISIBLE
        // The avatar shows the first non-blank character, uppercased, e.g. " alice" gives "A". An
        // empty or blank name gives "?".
        val first = displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        tv.text = first
    }

    fun startCreateGroupFlowWithDefaultPeer() {
        val currentUserID = OpenIMInitializer.getLoginUserID()
        val defaultPeer = peerUserID
        // A blank peer or login ID stops the flow before any dialog or request is created.
        if (defaultPeer.isBlank() || currentUserID.isBlank()) {
            ToastUtils.showToast(this, "无法创建群聊：用户信息缺失")
            return
        }

        // 设置已选择的好友ID列表，默认包含当前对话的peerUserID
        val selectedFriendIds = linkedSetOf<String>().apply {
            // The peer is preselected, and linkedSetOf keeps insertion order, so the peer stays
            // first in the list given to showGroupNameDialog. Adding an ID already present has no
            // effect.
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
                // The peek height is 90% of the screen height, for example 2000 px gives 1800.
                // Together with skipCollapsed and STATE_EXPANDED, the sheet opens fully instead of
                // stopping at a collapsed height.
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
        val mutualCache = mutableMapOf<String, Boolean>() // 用于缓存互关状态
        val api = RetrofitClient.createService(UserApi::class.java)

        // 将当前登录用户的 Token 同步到 RetrofitClient
        UserManager.getCurrentUser(this)?.token.orEmpty().takeIf { it.isNotEmpty() }
            ?.let { RetrofitClient.setUserToken(it) }

        // 设置RecyclerView
        recyclerFriends.layoutManager = LinearLayoutManager(this)

        // 创建适配器
        val adapter = FriendSelectorAdapter(
            activity = this,
            friends = filteredFriends,
            selectedFriendIds = selectedFriendIds,
            selectedTextView = textSelectedCount,
            confirmButton = btnConfirm,
            activityInstance = this,
            mutualCache = mutualCache,
            api = api
        )
        // Stable IDs must be set before the adapter is attached, because RecyclerView rejects the
        // change once it observes the adapter.
        adapter.setHasStableIds(true)
        recyclerFriends.adapter = adapter
        recyclerFriends.itemAnimator = null
        recyclerFriends.setHasFixedSize(true)

        // 检查缓存是否为空
        val friendsCache = FriendUtils.getFriendsCache()
        val friendApi = RetrofitClient.createService(FriendApi::class.java)

        // With a cache, the list is shown immediately and refreshed in the background. Without
        // one, a spinner shows until the first response arrives.
        if (friendsCache.isNotEmpty()) {
            // 使用缓存数据显示
            friends.clear()
            friends.addAll(friendsCache)
            progressLoading.visibility = View.GONE
            textEmpty.visibility = if (friends.isEmpty()) View.VISIBLE else View.GONE

            // 应用过滤（默认不搜索）
            applyFilter(filteredFriends, friends, textEmpty, adapter, "")

            // 调用getFriendList获取最新数据
            friendApi.getFriendList().enqueue(object : Callback<BaseResponse<List<Friend>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<Friend>>>,
                    response: Response<BaseResponse<List<Friend>>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A body code other than 200 or null data counts as an empty friend list,
                        // and that empty list is also written to the cache.
                        val latestFriends = if (body != null && body.code == 200) {
                            body.data ?: emptyList()
                        } else {
                            emptyList()
                        }

                        // 更新缓存
                        FriendUtils.updateFriendsCache(latestFriends)

                        // 更新当前显示的数据
                        friends.clear()
                        friends.addAll(latestFriends)

                        // 更新UI
                        textEmpty.visibility = if (friends.isEmpty()) View.VISIBLE else View.GONE

                        // 应用过滤更新列表
                        val keyword = editFriendSearch.text.toString().lowercase().trim()
                        applyFilter(filteredFriends, friends, textEmpty, adapter, keyword)
                    }
                }

                // On failure the cached list stays on screen.
                override fun onFailure(call: Call<BaseResponse<List<Friend>>>, t: Throwable) {
                    // 网络请求失败，但缓存数据已经显示，不需要额外处理
                }
            })
        } else {
            // 缓存为空，显示加载状态
            progressLoading.visibility = View.VISIBLE
            textEmpty.visibility = View.GONE

            // 调用getFriendList
            friendApi.getFriendList().enqueue(object : Callback<BaseResponse<List<Friend>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<Friend>>>,
                    response: Response<BaseResponse<List<Friend>>>
                ) {
                    // The spinner is hidden for every response, whether or not it succeeded.
                    progressLoading.visibility = View.GONE

                    if (response.isSuccessful) {
                        val body = response.body()
                        val newFriends = if (body != null && body.code == 200) {
                            body.data ?: emptyList()
                        } else {
                            emptyList()
                        }

                        // 更新缓存
                        FriendUtils.updateFriendsCache(newFriends)

                        // 更新当前显示的数据
                        friends.clear()
                        friends.addAll(newFriends)

                        // 更新UI
                        textEmpty.visibility = if (friends.isEmpty()) View.VISIBLE else View.GONE

                        // 应用过滤
                        applyFilter(filteredFriends, friends, textEmpty, adapter, "")
                    } else {
                        // 网络请求失败，显示空状态
                        textEmpty.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<Friend>>>, t: Throwable) {
                    progressLoading.visibility = View.GONE
                    // 网络请求失败，显示空状态
                    textEmpty.visibility = View.VISIBLE
                }
            })
        }

        // 更新选择状态
        updateSelectedText(textSelectedCount, selectedFriendIds.size)
        // The count includes the preselected peer, so one more friend must be picked before
        // confirm is enabled.
        btnConfirm.isEnabled = selectedFriendIds.size >= 2

        // 设置搜索监听
        editFriendSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The keyword is lowercased and trimmed, the same way as in the refresh callback.
            override fun afterTextChanged(s: Editable?) {
                val keyword = s?.toString()?.lowercase()?.trim() ?: ""
                applyFilter(filteredFriends, friends, textEmpty, adapter, keyword)
            }
        })

        // 设置按钮监听
        btnCancel.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        btnConfirm.setOnClickListener {
            // The count is checked again at click time, since selection can change after the
            // button state was set.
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

    fun validateFriendship(mutualCache: MutableMap<String, Boolean>, api: UserApi, account: String, cb: (Boolean)->Unit) {
        val cached = mutualCache[account]
        // A cached result is returned synchronously. Otherwise the callback fires later from the
        // request. Only onResponse writes to the cache, so a network failure reports false without
        // caching and is retried on the next call.
        if (cached != null) { cb(cached); return }
        api.getUserInfo(account).enqueue(object: Callback<BaseResponse<GetUserInfoData>> {
            override fun onResponse(call: Call<BaseResponse<GetUserInfoData>>, response: Response<BaseResponse<GetUserInfoData>>) {
                // True only for an HTTP success whose body carries friendshipStatus == true. A
                // null body, null data or null status all give false, and so does an unsuccessful
                // HTTP status, which is then cached as false.
                val v = response.isSuccessful && response.body()?.data?.friendshipStatus == true
                mutualCache[account] = v
                cb(v)
            }
            override fun onFailure(call: Call<BaseResponse<GetUserInfoData>>, t: Throwable) { cb(false) }
        })
    }

}
