package com.example.dkchat

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.example.dkchat.api.FriendApi
import com.example.dkchat.api.FriendListResponse
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.ToastUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConversationSettingsActivity : AppCompatActivity() {

    private var groupInfo: GroupInfo? = null
    var groupID: String = ""
        private set

    private var groupMembersList: List<GroupMembersInfo> = emptyList()

    /**
     * 显示转让群主的半屏页面
     */
    private fun showTransferOwnerBottomSheet() {
        // Without loaded group info there is no owner to exclude, so the sheet is never shown.
        val currentGroupInfo = groupInfo ?: run {
            ToastUtils.showToast(this, "群信息未加载")
            return
        }
        val ownerID = currentGroupInfo.ownerUserID ?: ""
        // The groupID from the loaded info takes precedence. The activity's groupID is used only
        // when that is null.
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
                behavior.isSkipCollapsed = true
                // Peek height is 90% of the screen, e.g. 2400 px gives 2160 px. Combined with
                // skipCollapsed and STATE_EXPANDED, the sheet opens fully rather than
                // half-collapsed.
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
        // The selection outlives filtering. A member hidden by the search text stays selected and
        // can still be confirmed.
        var selectedUserID: String? = null

        // 单选成员列表，点击即选中
        class BSAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val itemView = layoutInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false)
                return object : RecyclerView.ViewHolder(itemView) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val member = displayList[position]
                val memberID = member.userID ?: ""
                val remark = FriendUtils.getRemarkName(memberID)
                val nick = member.nickname ?: memberID
                val item = holder.itemView as CheckedTextView
                item.text = if (!remark.isNullOrEmpty()) "$remark($nick)" else nick
                // Rows reflect selectedUserID on each bind. Rebinding every row after a click
                // clears the previous check, which keeps the choice to a single member.
                item.isChecked = memberID == selectedUserID
                item.setOnClickListener {
                    selectedUserID = memberID
                    // This is fixed at 1 because at most one member can be selected.
                    textSelectedCount.text = "已选择 1 人"
                    notifyDataSetChanged()
                }
            }

            override fun getItemCount(): Int = displayList.size
        }

        val adapter = BSAdapter()
        recyclerMembers.layoutManager = LinearLayoutManager(this)
        recyclerMembers.adapter = adapter

        /**
         * 按搜索词刷新（本地过滤）
         */
        fun refillDisplay(keyword: String) {
            displayList.clear()
            // The keyword is trimmed and lowercased with the default locale, matching the
            // lowercasing of the fields below. A blank keyword shows every candidate.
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

            // Members with a remark sort before those without, since false sorts before true.
            // Within each group they sort case-insensitively by remark, then nickname, then
            // userID. For example, remark "bob", remark "Amy" and nickname "carl" give Amy, bob,
            // carl.
            val sorted = filtered.sortedWith(
                compareBy<GroupMembersInfo> { FriendUtils.getRemarkName(it.userID ?: "").isNullOrEmpty() }
                    .thenBy { (FriendUtils.getRemarkName(it.userID ?: "") ?: it.nickname ?: it.userID ?: "").lowercase(Locale.getDefault()) }
            )

            displayList.addAll(sorted)
            // The empty label appears both when loading yields no candidates and when no candidate
            // matches the search.
            textEmpty.visibility = if (displayList.isEmpty()) View.VISIBLE else View.GONE
            adapter.notifyDataSetChanged()
        }

        /**
         * 确保成员列表已加载
         */
        fun ensureMembersLoaded() {
            // Candidates exclude the owner and members with no userID. If ownerID fell back to "",
            // members whose userID is "" are dropped too. When nothing is left, including when the
            // cache holds only the owner, the members are fetched instead.
            val cached = groupMembersList.filter { it.userID != null && it.userID != ownerID }
            if (cached.isNotEmpty()) {
                mFriendList.clear()
                mFriendList.addAll(cached)
                refillDisplay(editSearch.text?.toString() ?: "")
                return
            }
            // 缓存为空时按需拉取
            progressLoading.visibility = View.VISIBLE
            // The SDK callback may arrive off the main thread, so every view update inside it goes
            // through runOnUiThread.
            OpenIMInitializer.getGroupMemberList(
                object : OnBase<List<GroupMembersInfo>> {
                    override fun onError(code: Int, error: String) {
                        runOnUiThread {
                            progressLoading.visibility = View.GONE
                            ToastUtils.showToast(this@ConversationSettingsActivity, "加载成员失败: $error")
                        }
                    }
                    override fun onSuccess(data: List<GroupMembersInfo>?) {
                        val members = (data ?: emptyList())
                            .filter { it.userID != null && it.userID != ownerID }
                        runOnUiThread {
                            progressLoading.visibility = View.GONE
                            mFriendList.clear()
                            mFriendList.addAll(members)
                            refillDisplay(editSearch.text?.toString() ?: "")
                        }
                    }
                },
                finalGroupID,
                0,
                0,
                200
            )
        }

        // 如果缓存为空，从网络获取好友列表
        if (FriendUtils.getFriendsCache().isEmpty()) {
            val service = RetrofitClient.createService(FriendApi::class.java)
            service.getFriendList().enqueue(object : Callback<FriendListResponse> {
                override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body?.errCode == 0) {
                        val servers = body.data ?: emptyList()
                        servers.forEach { info ->
                            FriendUtils.updateFriendRemark(info.friendUserID ?: info.userID ?: "", info.remark)
                            FriendUtils.updateFriendCache(info)
                        }
                        // 备注更新后按当前搜索词刷新列表
                        refillDisplay(editSearch.text?.toString() ?: "")
                    }
                }

                override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {}
            })
        }

        // 搜索监听
        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit re-filters and re-sorts the whole candidate list.
                refillDisplay(s?.toString() ?: "")
            }
        })

        // 取消按钮
        btnCancel.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        // 确认按钮
        btnConfirm.setOnClickListener {
            val uid = selectedUserID
            if (uid.isNullOrEmpty()) {
                ToastUtils.showToast(this, "请先选择成员")
                return@setOnClickListener
            }
            // If the member is no longer in mFriendList this is null. The confirm dialog then
            // falls back to the uid for the nickname and shows no avatar image.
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
            val display = if (!remarkName.isNullOrEmpty()) "$remarkName($nick)" else nick
            val face = (selectedMember?.faceURL ?: "").trim()

            txtConfirmNick.text = display
            txtConfirmID.text = uid

            fun showInitial() {
                imgConfirm.visibility = View.GONE
                tvTextConfirm.visibility = View.VISIBLE
                // This takes the first UTF-16 char of the label. "?" is used only when the label
                // is empty.
                val initial = if (display.isNotEmpty()) display.substring(0, 1) else "?"
                tvTextConfirm.text = initial
                val shape = android.graphics.drawable.GradientDrawable().apply {
                    setShape(android.graphics.drawable.GradientDrawable.OVAL)
                    setColor(0xFF6E5CE6.toInt())
                }
                tvTextConfirm.background = shape
            }

            // An empty face URL or a ".gif" face shows a coloured initial instead of loading an
            // image. runCatching covers only exceptions thrown while the load call is made.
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

            AlertDialog.Builder(this@ConversationSettingsActivity)
                .setTitle("确认转让")
                .setView(confirmDialogView)
                .setNegativeButton("取消") { d, _ -> d.dismiss() }
                .setPositiveButton("确定") { d, _ ->
                    d.dismiss()
                    OpenIMInitializer.transferGroupOwner(
                        object : OnBase<Any> {
                            override fun onError(code: Int, msg: String) {
                                runOnUiThread {
                                    ToastUtils.showToast(
                                        this@ConversationSettingsActivity,
                                        "转让失败: $msg"
                                    )
                                }
                            }

                            override fun onSuccess(data: Any?) {
                                runOnUiThread {
                                    ToastUtils.showToast(
                                        this@ConversationSettingsActivity,
                                        "群主转让成功"
                                    )
                                    // The sheet closes only after a successful transfer. On error
                                    // it stays open so another member can be picked.
                                    bottomSheetDialog.dismiss()
                                }
                            }
                        },
                        finalGroupID,
                        uid
                    )
                }
                .show()
        }

        // 确保成员列表已加载
        ensureMembersLoaded()

        // The show listener is registered before this call, so the height settings apply on first
        // display.
        bottomSheetDialog.show()
    }

}
