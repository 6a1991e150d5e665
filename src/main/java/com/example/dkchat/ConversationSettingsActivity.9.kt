package com.example.dkchat

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Editable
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
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.api.FriendApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.api.UserApi
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.Friend
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.FriendListResponse
import com.example.dkchat.network.GetUserInfoData
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConversationSettingsActivity : AppCompatActivity() {

    var groupID: String? = null
    private var conversationType = -1

    private var groupInfo: GroupInfo? = null
    private val returnIntent = Intent()

    private var groupMembersList: List<GroupMembersInfo> = emptyList()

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
                // The peek height is 90% of the screen height, for example 2000 px gives 1800.
                // With skipCollapsed and STATE_EXPANDED the sheet opens fully and skips the
                // collapsed state when hidden.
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

        // Computed once when the sheet opens, so members who join while it is open are still
        // listed.
        val currentMemberIDs = groupMembersList.mapNotNull { it.userID }.toSet()

        val allFriends = mutableListOf<Friend>()
        val filtered = mutableListOf<Friend>()
        val selectedIDs = mutableSetOf<String>()
        // Lives only as long as this sheet, and each opening starts with an empty cache.
        val mutualCache = mutableMapOf<String, Boolean>()

        // 获取用户信息的API（用于校验双向好友）
        val userApi = RetrofitClient.createService(UserApi::class.java)
        val currentUser = UserManager.getCurrentUser(this)
        // The token is applied only when it is non-empty, and before the user and friend requests
        // below are enqueued.
        currentUser?.token?.let { if (it.isNotEmpty()) RetrofitClient.setUserToken(it) }

        // 查询是否为双向好友，结果按账号缓存（请求失败时不缓存）
        fun validateFriendship(
            mutualCache: MutableMap<String, Boolean>,
            api: UserApi,
            account: String,
            cb: (Boolean) -> Unit
        ) {
            // A cached answer calls back at once on the calling thread. Only a network failure
            // leaves nothing cached, so the next tap on that account asks again.
            mutualCache[account]?.let { cb(it); return }
            api.getUserInfo(account).enqueue(object : Callback<BaseResponse<GetUserInfoData>> {
                override fun onResponse(
                    call: Call<BaseResponse<GetUserInfoData>>,
                    response: Response<BaseResponse<GetUserInfoData>>
                ) {
                    val ok = response.isSuccessful && response.body()?.data?.friendshipStatus == true

                    // A "not mutual" answer is cached as well, so further taps on that friend in
                    // this sheet show the snackbar without a new request.
                    mutualCache[account] = ok
                    cb(ok)
                }

                override fun onFailure(call: Call<BaseResponse<GetUserInfoData>>, t: Throwable) {
                    cb(false)
                }
            })
        }

        fun updateSelection(begin: TextView?, btnConfirm: Button?, selected: Set<String>) {
            begin?.text = "已选择 ${selected.size} 人"
            btnConfirm?.isEnabled = selected.isNotEmpty()
        }

        val adapter = object : RecyclerView.Adapter<FriendVH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendVH {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_friend_selector, parent, false)
                return FriendVH(v)
            }

            override fun getItemId(position: Int): Long {
                // Stable IDs come from the userID hash, so a row keeps its ID when the filter
                // changes its position.
                return filtered[position].friendUser.userID.hashCode().toLong()
            }

            override fun onBindViewHolder(holder: FriendVH, position: Int) {
                val f = filtered[position]
                // An empty nickname falls back to userID, which also feeds the avatar initial.
                val nick = f.friendUser.nickname.ifEmpty { f.friendUser.userID }
                holder.tvName.text = nick
                // Remark order is the user's remarkName, then the friendship remark, then a
                // placeholder.
                val remarkDisplay = f.friendUser.remarkName.ifEmpty { f.remark.ifEmpty { "未备注" } }
                val friendID = f.friendUser.userID.ifEmpty { "未知ID" }
                // 显示：备注：{remarkName} ID：{friendID}
                holder.tvUserId.text = "备注：$remarkDisplay ID：$friendID"

                // If both nickname and userID are empty, the initial is empty and only the circle
                // is drawn.
                val initial = nick.take(1)
                val bmp = run {
                    val color = Color.parseColor("#E91E63")
                    // With a 180 px bitmap the text size is 81 px and the circle radius is 90 px.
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
                    // The baseline is lowered by half the glyph height so the letter sits near the
                    // center. For example, bounds 60 px high give y = 90 + 30 = 120.
                    val y = size / 2f + bounds.height() / 2f
                    canvas.drawText(initial, x, y, textPaint)
                    bmp
                }
                holder.avatar.setImageBitmap(bmp)
                // The checkbox state is rebuilt from selectedIDs on every bind, because holders
                // are reused.
                holder.cb.isChecked = selectedIDs.contains(f.friendUser.userID)
                holder.itemView.setOnClickListener {
                    val id = f.friendUser.userID
                    // Deselecting needs no check. Only adding an ID is gated by the mutual-friend
                    // lookup.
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
                                snack.setTextColor(this@ConversationSettingsActivity.getColor(R.color.primary_foreground))
                                snack.setActionTextColor(this@ConversationSettingsActivity.getColor(R.color.primary))
                                // 设置 Snackbar 在底部上方，避免与底部 BottomSheet 重叠
                                val dp = { value: Int -> (value * this@ConversationSettingsActivity.resources.displayMetrics.density).toInt() }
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
        // This must come before the adapter is attached, because RecyclerView rejects it once the
        // adapter has observers.
        adapter.setHasStableIds(true)
        rv.adapter = adapter
        // 禁用 item 动画
        rv.itemAnimator = null
        rv.setHasFixedSize(true)

        // 筛选/空态逻辑
        fun applyFilter(query: String) {
            filtered.clear()
            // Matching is trimmed, case-insensitive and substring-based over nickname, userID,
            // remarkName and remark. An empty query shows every non-member.
            val q = query.trim().lowercase()
            // Current members are excluded again here, on top of the exclusion made when
            // allFriends is filled.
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

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                applyFilter(s?.toString() ?: "")
            }
        })

        btnCancel.setOnClickListener { dialog.dismiss() }

        // Confirm stays disabled until updateSelection sees at least one selected ID.
        btnConfirm.isEnabled = false
        btnConfirm.setOnClickListener {
            // The sheet closes before the checks below, so an invalid group ID or empty selection
            // also discards the selection.
            dialog.dismiss()
            // The invite uses groupInfo's ID, while the refresh after success passes the
            // activity's groupID property.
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
                        // The count is read when the invite succeeds, from the same set that was
                        // sent.
                        ToastUtils.showToast(this@ConversationSettingsActivity, "已邀请 ${selectedIDs.size} 位成员加入群聊")
                        // 邀请后重新拉取群成员列表
                        OpenIMInitializer.getGroupMembers(object : OnBase<List<GroupMembersInfo>> {
                            override fun onError(code: Int, msg: String?) {
                                FileLogger.w("ConversationSettingsActivity","刷新群成员失败: $msg")
                            }

                            override fun onSuccess(data: List<GroupMembersInfo>?) {
                                // 刷新本地群成员数据
                                runOnUiThread {
                                    groupMembersList = data ?: emptyList()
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
        // With a cache, the list shows right away and the request below only replaces it. On
        // failure the cached list stays and no toast is shown.
        if (cachedFriends.isNotEmpty()) {
            allFriends.clear()
            val cachedUnique = cachedFriends.filter { it.friendUser.userID !in currentMemberIDs }
            allFriends.addAll(cachedUnique)
            progress.visibility = View.GONE
            empty.visibility = if (allFriends.isEmpty()) View.VISIBLE else View.GONE
            applyFilter("")  // 刷新过滤/空态以同步状态

            // 后台再从API拉取最新数据
            friendApi.getFriendList().enqueue(object : Callback<FriendListResponse> {
                override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
                    val data = response.body()
                    // Success requires both errCode 0 and success true. Anything else, including a
                    // null body, counts as failure.
                    if (data?.errCode == 0 && data.success == true) {
                        allFriends.clear()
                        val fetched = data.data?.friends ?: emptyList()
                        allFriends.addAll(fetched.filter { it.friendUser.userID !in currentMemberIDs })

                        // 调试日志：检查最终的数据
                        FileLogger.v("ConversationSettingsActivity", "API成功后: allFriends数量=${allFriends.size}, filtered数量=${filtered.size}")

                        // The text currently in the search box is reapplied, so the fresh list
                        // respects the query typed while it loaded.
                        applyFilter(etSearch.text?.toString() ?: "")
                    } else {
                        // An error message appears only when there is nothing cached to show.
                        if (allFriends.isEmpty()) {
                            empty.visibility = View.VISIBLE
                            ToastUtils.showToast(empty.context, data?.message ?: "获取好友列表失败")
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
                    if (data?.errCode == 0 && data.success == true) {
                        allFriends.clear()
                        val fetched = data.data?.friends ?: emptyList()
                        allFriends.addAll(fetched.filter { it.friendUser.userID !in currentMemberIDs })

                        // 为首次加载添加调试日志
                        FileLogger.v("ConversationSettingsActivity", "首次加载成功: allFriends数量=${allFriends.size}, filtered数量=${filtered.size}")

                        applyFilter("")
                    } else {
                        FileLogger.e("好友数据",data.toString())
                        empty.visibility = View.VISIBLE
                        ToastUtils.showToast(empty.context, data?.message ?: "获取好友列表失败")
                    }
                }

                override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {
                    progress.visibility = View.GONE
                    empty.visibility = View.VISIBLE
                    ToastUtils.showToast(empty.context, "网络错误: ${t.message}")
                }
            })
        }

        // This matches what updateSelection shows for an empty selection.
        tvSelected.text = "已选择 0 人"

        dialog.show()
    }

    private class FriendVH(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById(R.id.ivAvatar)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvUserId: TextView = view.findViewById(R.id.tvUserId)
        val cb: CheckBox = view.findViewById(R.id.cbSelect)
    }

    companion object {
        @JvmStatic
        fun updateGroupAnnouncement(
            context: Context,
            groupID: String,
            announcement: String,
            callback: ((Boolean, String?) -> Unit)? = null
        ) {
            // A blank ID returns before any dialog is shown and reports false with a message.
            if (groupID.isBlank()) {
                ToastUtils.showToast(context, "群ID无效，无法保存")
                callback?.invoke(false, "群ID为空")
                return
            }

            // The dialog cannot be cancelled, and both setGroupInfo callbacks dismiss it.
            val progressDialog = ProgressDialog(context).apply {
                setMessage("正在保存群公告...")
                setCancelable(false)
                show()
            }

            val groupInfo = GroupInfo().apply {
                // The groupID is set through the property, or else through a reflective setter. If
                // both fail the error is swallowed and the request is still sent.
                try {
                    this.groupID = groupID
                } catch (t: Throwable) {
                    try {
                        val m = this::class.java.getMethod("setGroupID", String::class.java)
                        m.invoke(this, groupID)
                    } catch (_: Throwable) { }
                }
                try {
                    // The announcement is written to the notification field directly, or else
                    // through setNotification. If both fail, only a warning is logged and the info
                    // is submitted without it.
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

    override fun onBackPressed() {
        // Back goes through finishWithResult so the caller still receives any extras gathered
        // here.
        finishWithResult()
    }

    private fun finishWithResult() {
        val currentType = conversationType
        val currentGroup = groupInfo
        // 群聊会话时回传群名称
        if (currentType == 3 && currentGroup != null) {
            returnIntent.putExtra("updated_group_name", currentGroup.groupName)
            setResult(Activity.RESULT_OK, returnIntent)
        } else {
            // For other cases a result is set only if some extra, such as members_updated, was
            // added. Otherwise the caller gets the default result.
            if (returnIntent.extras != null && !returnIntent.extras!!.isEmpty) {
                setResult(Activity.RESULT_OK, returnIntent)
            }
        }
        finish()
    }
}
