/*
 * Shows another user's profile and the actions available on it, starting from the account passed
 * in the intent. onCreate checks that the account and the logged-in token are present. It then
 * renders a provisional name and entry set from local friend data and starts fetchUserInfo and
 * checkBlacklistStatus. When the server reply arrives, bindUserInfo overwrites that provisional
 * state. displayNameCache and originalNameCache are shared state read by the remark dialog, the
 * report page, the business card and the chat launch. Block, delete, add-friend and conversation
 * lookups go through OpenIMInitializer callbacks, while profile and remark data go through
 * Retrofit APIs.
 */
package com.example.dkchat

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat

import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.example.dkchat.api.FriendApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.api.UserApi
import com.example.dkchat.forward.ForwardMessageActivity
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.GetUserInfoData
import com.example.dkchat.network.UpdateRemarkReq
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserInfoActivity : AppCompatActivity() {

    /**
     * Intent keys for callers. The account is required. The remark is optional and, when present,
     * takes precedence over the locally cached remark for the first render.
     */
    companion object {
        const val EXTRA_ACCOUNT = "extra_account"
        const val EXTRA_REMARK_NAME = "extra_remark_name"
    }

    private lateinit var btnBack: ImageButton
    /**
     * Shown while a network or SDK call is running and hidden again in that call's callbacks.
     */
    lateinit var progressBar: ProgressBar
    private lateinit var ivAvatar: ImageView
    private lateinit var tvAvatarText: TextView
    lateinit var tvName: TextView
    private lateinit var tvAccount: TextView
    lateinit var tvAccountInline: TextView
    private lateinit var tvPhone: TextView
    lateinit var btnSendMessage: MaterialButton

    private lateinit var entrySendCard: View
    private lateinit var entryModifyRemark: View
    private lateinit var entryBlockUser: View
    private lateinit var entryDeleteFriend: View
    private lateinit var entryReportUser: View

    /**
     * Set once in onCreate from EXTRA_ACCOUNT and read by every action. A blank value has already
     * closed the activity, so later methods see it only through their own guard checks.
     */
    var targetAccount: String = ""

    /**
     * The name shown in tvName: the remark if there is one, otherwise the nickname, otherwise the
     * account. It prefills the remark dialog and becomes the report-page name and the fallback
     * chat title.
     */
    var displayNameCache: String = ""
    /**
     * The server username, or the account when the username is empty. It stays empty until
     * bindUserInfo runs, so nickname-line logic and card extras depend on the server reply.
     */
    var originalNameCache: String = ""


    /**
     * The last avatar URL handed to Coil, so a rebind with the same URL does not restart the load.
     * Because it starts empty, a first bind with no URL keeps the placeholder set in onCreate.
     */
    private var currentAvatarUrl: String = ""


    /**
     * True when the server reports userType 2, which hides every entry. It is set only in
     * bindUserInfo, so the blacklist check run from onCreate always sees false.
     */
    private var isTargetRobotUser: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)


        // Gray status bar with dark icons, since the light-appearance flag is set to true.
        window.statusBarColor = ContextCompat.getColor(
            this,
            R.color.pinned_status_bar_gray
        )
        WindowInsetsControllerCompat(
            window,
            window.decorView
        ).isAppearanceLightStatusBars = true

        btnBack = findViewById(R.id.btnBack)
        progressBar = findViewById(R.id.progressBar)
        ivAvatar = findViewById(R.id.ivAvatar)
        tvAvatarText = findViewById(R.id.tvAvatarText)
        tvName = findViewById(R.id.tvName)
        tvAccount = findViewById(R.id.tvAccount)
        tvAccountInline = findViewById(R.id.tvAccountInline)
        tvPhone = findViewById(R.id.tvPhone)
        btnBack.setOnClickListener { finish() }
        btnSendMessage = findViewById(R.id.btnSendMessage)

        entrySendCard = findViewById(R.id.entrySendCard)
        entryModifyRemark = findViewById(R.id.entryModifyRemark)
        entryBlockUser = findViewById(R.id.entryBlockUser)
        entryDeleteFriend = findViewById(R.id.entryDeleteFriend)
        entryReportUser = findViewById(R.id.entryReportUser)

        // Without an account nothing can be loaded. The return stops the listeners and requests
        // below from running against a blank ID.
        targetAccount = intent.getStringExtra(EXTRA_ACCOUNT) ?: ""
        if (targetAccount.isBlank()) {
            finish()
            return
        }

        val currentUser = UserManager.getCurrentUser(this)
        // With no stored user or an empty token the screen closes. Otherwise the token is handed
        // to RetrofitClient before fetchUserInfo and the remark update create their requests.
        if (currentUser == null || currentUser.token.isEmpty()) {
            finish()
            return
        }


        RetrofitClient.setUserToken(currentUser.token)


        val passedRemark = intent.getStringExtra(EXTRA_REMARK_NAME)
        val initialRemark = passedRemark ?: FriendUtils.getRemarkName(targetAccount)
        // For example, a passed remark "Amy" renders "Amy". With no passed or cached remark,
        // account "u123" renders "u123". The account is non-blank here, so the empty branch is not
        // reached.
        displayNameCache = when {
            !initialRemark.isNullOrEmpty() -> initialRemark
            targetAccount.isNotEmpty() -> targetAccount
            else -> ""
        }
        if (displayNameCache.isNotEmpty()) {
            tvName.text = displayNameCache
            val friendInfo = FriendUtils.findFriendByUserID(targetAccount)
            // The ID line appears only for someone in the local friend list; "-" is treated the
            // same as having no account.
            if (friendInfo != null && targetAccount.isNotEmpty() && targetAccount != "-") {
                tvAccount.text = "DKchat ID: $targetAccount"
                tvAccount.visibility = android.view.View.VISIBLE
            } else {
                tvAccount.visibility = android.view.View.GONE
            }
            tvAccountInline.visibility = android.view.View.GONE
            tvAvatarText.visibility = android.view.View.GONE
            ivAvatar.visibility = android.view.View.VISIBLE
            // The placeholder avatar stays until bindUserInfo decides whether to load a real
            // image.
            ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
        }

        // This is the toast placeholder. For friends, bindUserInfo replaces the listener with one
        // that opens ForwardMessageActivity.
        entrySendCard.setOnClickListener {
            ToastUtils.showToast(this, "功能即将上线")
        }

        entryModifyRemark.setOnClickListener {
            showModifyRemarkDialog()
        }


        // Replaced by updateBlockEntryUI once the blacklist status is known.
        entryBlockUser.setOnClickListener {
            confirmAndBlockUser()
        }

        entryDeleteFriend.setOnClickListener {
            confirmAndDeleteFriend()
        }
        entryReportUser.setOnClickListener {
            openReportUserPage()
        }

        // bindUserInfo installs its own listener, either send message or add friend, which
        // replaces this one.
        btnSendMessage.setOnClickListener {
            startSingleChat()
        }

        // Provisional visibility based on the local friend list. bindUserInfo later overrides it
        // using the server's inUser1Friends flag.
        val preliminaryFriend = FriendUtils.findFriendByUserID(targetAccount)
        if (preliminaryFriend != null) {
            entrySendCard.visibility = View.VISIBLE
            entryModifyRemark.visibility = View.VISIBLE
            entryDeleteFriend.visibility = View.VISIBLE

        } else {
            entrySendCard.visibility = View.GONE
            entryModifyRemark.visibility = View.GONE
            entryDeleteFriend.visibility = View.GONE
        }

        // Both calls are asynchronous and their completion order is not fixed. Each one only
        // touches its own views.
        fetchUserInfo(targetAccount)
        checkBlacklistStatus()
    }

    /**
     * Asks for confirmation and then calls the SDK's addBlacklist. Callbacks switch to the UI
     * thread. On success the entry flips to its blocked state; on error the SDK message is shown,
     * or a fallback containing the code.
     */
    private fun confirmAndBlockUser() {
        if (targetAccount.isBlank()) {
            ToastUtils.showToast(this, "用户ID缺失，无法拉黑")
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("拉黑用户")
            .setMessage("拉黑后将不再接收该用户消息，确认拉黑吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ ->
                progressBar.visibility = View.VISIBLE
                OpenIMInitializer.addBlacklist(targetAccount, object : OnBase<String> {
                    override fun onSuccess(data: String?) {
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            ToastUtils.showToast(this@UserInfoActivity, "已加入黑名单")
                            updateBlockEntryUI(true)
                        }
                    }
                    override fun onError(code: Int, error: String?) {
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            ToastUtils.showToast(this@UserInfoActivity, error ?: "拉黑失败($code)")
                        }
                    }
                })
            }
        dialog.show()
    }


    /**
     * Same confirm flow as blocking. A successful delete closes the screen instead of updating it,
     * and an error keeps the screen open.
     */
    private fun confirmAndDeleteFriend() {
        if (targetAccount.isBlank()) {
            ToastUtils.showToast(this, "用户ID缺失，无法删除好友")
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("删除好友")
            .setMessage("删除后将无法互相发送消息，确认删除该好友吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ ->
                progressBar.visibility = View.VISIBLE
                OpenIMInitializer.deleteFriend(targetAccount, object : OnBase<String> {
                    override fun onSuccess(data: String?) {
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            ToastUtils.showToast(this@UserInfoActivity, "已删除好友")
                            finish()
                        }
                    }
                    override fun onError(code: Int, error: String?) {
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            ToastUtils.showToast(
                                this@UserInfoActivity,
                                error ?: "删除失败($code)"
                            )
                        }
                    }
                })
            }
        dialog.show()
    }

    /**
     * Loads the profile once. An HTTP error, a missing body or data, or a network failure closes
     * the activity. Otherwise the data goes to bindUserInfo.
     */
    private fun fetchUserInfo(account: String) {
        progressBar.visibility = View.VISIBLE
        RetrofitClient.getInstance()
            .create(UserApi::class.java)
            .getUserInfo(account)
            .enqueue(object : Callback<BaseResponse<GetUserInfoData>> {
                override fun onResponse(
                    call: Call<BaseResponse<GetUserInfoData>>,
                    response: Response<BaseResponse<GetUserInfoData>>
                ) {
                    progressBar.visibility = View.GONE
                    val body = response.body()?.data
                    // isSuccessful reflects only the HTTP status, and the envelope code is not
                    // checked here, so any non-null data is bound.
                    if (!response.isSuccessful || body == null) {
                        finish()
                        return
                    }
                    bindUserInfo(body)
                }

                override fun onFailure(call: Call<BaseResponse<GetUserInfoData>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    finish()
                }
            })
    }

    /**
     * Prefills the current display name with the cursor at the end. The LengthFilter limits typing
     * to 8 characters.
     */
    private fun showModifyRemarkDialog() {
        val input = EditText(this).apply {
            hint = "请输入备注名（最多8个字符）"
            setText(displayNameCache)
            setSelection(text?.length ?: 0)
            maxLines = 1
            filters = arrayOf(InputFilter.LengthFilter(8))
        }

        // Converts 16dp to pixels. For example, a density of 2.75 gives 44px of padding on each
        // side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val container = FrameLayout(this).apply {
            setPadding(padding, padding, padding, padding)
            addView(input)
        }

        AlertDialog.Builder(this)
            .setTitle("修改备注")
            .setView(container)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { dialog, _ ->
                val newName = input.text?.toString()?.trim() ?: ""


                if (newName.length > 12) {
                    ToastUtils.showToast(this, "备注最多12个字符")
                    return@setPositiveButton
                }

                progressBar.visibility = View.VISIBLE
                RetrofitClient.getInstance()
                    .create(FriendApi::class.java)
                    .updateRemarkName(UpdateRemarkReq(targetAccount, newName))
                    .enqueue(object : Callback<BaseResponse<Map<String, Any>>> {
                        override fun onResponse(
                            call: Call<BaseResponse<Map<String, Any>>>,
                            response: Response<BaseResponse<Map<String, Any>>>
                        ) {
                            progressBar.visibility = View.GONE
                            val body = response.body()
                            val apiCode = body?.code ?: -1
                            val apiMsg = body?.msg ?: ""
                            // Success requires both an HTTP 2xx status and envelope code 10000.
                            // Anything else shows the server message, or a generic failure when
                            // the message is empty.
                            if (response.isSuccessful && apiCode == 10000) {

                                // The cache is updated first so tvName below, and any later report
                                // or chat, use the new remark, or the nickname when it is cleared.
                                displayNameCache = newName.ifEmpty { originalNameCache.ifEmpty { targetAccount } }


                                // Updates the locally cached friend remark and the single-chat
                                // display name, so other screens that read FriendUtils pick up the
                                // change.
                                FriendUtils.updateFriendRemark(targetAccount, newName)
                                FriendUtils.updateSingleChatShowNameByUserID(targetAccount)
                                // The conversation refresh is wrapped so that an exception is only
                                // printed. It does not stop tvName and the nickname line from
                                // updating below.
                                try {
                                    // Falls back to the stored account when the SDK reports no
                                    // logged-in user ID.
                                    val localOwner = OpenIMInitializer.getLoginUserID()
                                        .ifEmpty {
                                            val cur = UserManager.getCurrentUser(this@UserInfoActivity)
                                            cur?.account ?: ""
                                        }
                                    val owner = localOwner
                                    val peer = targetAccount
                                    if (owner.isNotBlank() && peer.isNotBlank()) {
                                        val (a, b) = listOf(owner, peer).sorted()
                                        val singleID = "si_${a}_${b}"
                                        // Refresh the cached conversation so its list entry picks up the new remark
                                        OpenIMInitializer.getConversation(object : OnBase<ConversationInfo> {
                                            // Lookup errors are ignored, so the conversation list
                                            // just misses this forced refresh.
                                            override fun onError(code: Int, error: String?) {}
                                            override fun onSuccess(data: ConversationInfo?) {
                                                data?.let {
                                                    ConversationEvents.emitChanged(
                                                        listOf(it),
                                                        ConversationEvents.ChangeType.FORCE_UPDATE
                                                    )
                                                }
                                            }
                                        }, 1, peer)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                tvName.text = displayNameCache
                                // The nickname line shows only when the nickname is known and
                                // differs from the displayed name. Clearing the remark makes the
                                // two equal and hides it.
                                if (originalNameCache.isNotEmpty()) {
                                    if (displayNameCache != originalNameCache) {
                                        tvAccountInline.text = "昵称: $originalNameCache"
                                        tvAccountInline.setTextColor(
                                            Color.parseColor("#999999")
                                        )
                                        tvAccountInline.visibility = View.VISIBLE
                                    } else {

                                        tvAccountInline.visibility = View.GONE
                                    }
                                } else {

                                    tvAccountInline.visibility = View.GONE
                                }

                                ToastUtils.showToast(this@UserInfoActivity, "备注修改成功")
                                dialog.dismiss()
                            } else {
                                val msg = when {
                                    apiMsg.isNotEmpty() -> apiMsg
                                    else -> "修改失败"
                                }
                                ToastUtils.showToast(this@UserInfoActivity, msg)
                            }
                        }

                        override fun onFailure(call: Call<BaseResponse<Map<String, Any>>>, t: Throwable) {
                            progressBar.visibility = View.GONE
                            ToastUtils.showToast(this@UserInfoActivity, "网络异常：${t.message}")
                        }
                    })
            }
            .show()
    }

    /**
     * Replaces the provisional onCreate state with server data. This covers the name, ID line,
     * nickname line, avatar, the main button's role and every entry's visibility.
     */
    private fun bindUserInfo(info: GetUserInfoData) {

        isTargetRobotUser = (info.userType == 2)

        // For example, username "" with account "u1" gives "u1".
        originalNameCache = info.username.takeIf { it.isNotEmpty() } ?: info.account
        // Precedence is the server remark after trimming, then the local remark, then "". A server
        // remark of "  " trims to empty, so the local remark is used.
        val resolvedRemark = (info.remarkName?.trim().takeUnless { it.isNullOrEmpty() })
            ?: FriendUtils.getRemarkName(info.account)
            ?: ""
        val safeRemark = resolvedRemark

        displayNameCache = when {
            safeRemark.isNotEmpty() -> safeRemark
            originalNameCache.isNotEmpty() -> originalNameCache
            else -> "用户"
        }
        tvName.text = displayNameCache
        // Unlike onCreate, friendship here comes from the server flag rather than the local friend
        // list.
        if (info.inUser1Friends && info.account.isNotEmpty() && info.account != "-") {
            tvAccount.text = "DKchat ID: ${info.account}"
            tvAccount.visibility = View.VISIBLE
        } else {
            tvAccount.visibility = View.GONE
        }

        if (safeRemark.isNotEmpty() && originalNameCache.isNotEmpty() && safeRemark != originalNameCache) {
            tvAccountInline.text = "昵称: $originalNameCache"
            tvAccountInline.setTextColor(Color.parseColor("#999999"))
            tvAccountInline.visibility = View.VISIBLE
        } else {
            tvAccountInline.visibility = View.GONE
        }

        tvPhone.visibility = View.GONE

        // Trims the value and strips backticks before it is compared with currentAvatarUrl or
        // loaded.
        val safeFaceURL = info.faceURL.trim().replace("`", "")

        tvAvatarText.visibility = View.GONE
        ivAvatar.visibility = View.VISIBLE

        // Unchanged URLs are skipped. A changed empty URL resets the view to the placeholder.
        if (safeFaceURL != currentAvatarUrl) {
            currentAvatarUrl = safeFaceURL
            if (safeFaceURL.isEmpty()) {
                ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
            } else {
                // Crops the image to a circle and shows the placeholder both while loading and on
                // error.
                val request = ImageRequest.Builder(ivAvatar.context)
                    .data(safeFaceURL)
                    .target(ivAvatar)
                    .transformations(CircleCropTransformation())
                    .placeholder(R.drawable.bg_avatar_placeholder)
                    .error(R.drawable.bg_avatar_placeholder)
                    .build()
                Coil.imageLoader(ivAvatar.context).enqueue(request)
            }
        }

        // For friends, the main button opens the chat and the card entry forwards a business card.
        // The card carries the nickname from originalNameCache rather than the remark, and the raw
        // faceURL.
        if (info.inUser1Friends) {
            btnSendMessage.isEnabled = true
            btnSendMessage.isClickable = true
            btnSendMessage.text = "发送消息"
            btnSendMessage.alpha = 1f
            btnSendMessage.setOnClickListener {
                startSingleChat()
            }

            entrySendCard.visibility = View.VISIBLE
            entrySendCard.setOnClickListener {
                val intent = Intent(this, ForwardMessageActivity::class.java)

                intent.putExtra("card_user_id", info.account)
                intent.putExtra("card_nickname", originalNameCache)
                intent.putExtra("card_face_url", info.faceURL)
                intent.putExtra("card_ex", "")
                startActivity(intent)

            }
            entryModifyRemark.visibility = View.VISIBLE
            entryDeleteFriend.visibility = View.VISIBLE



        } else {
            // For non-friends, the button becomes an add-friend request. It is disabled and dimmed
            // to 0.6 when the server account is empty.
            val canAdd = info.account.isNotEmpty()
            btnSendMessage.isEnabled = canAdd
            btnSendMessage.isClickable = canAdd
            btnSendMessage.text = "添加好友"
            btnSendMessage.alpha = if (canAdd) 1f else 0.6f
            btnSendMessage.setOnClickListener {
                if (!canAdd) {
                    ToastUtils.showToast(this, "账号无效，无法申请")
                    return@setOnClickListener
                }

                // On success the button is disabled with the applied label at alpha 0.85, so this
                // screen cannot send the request again. On error the button stays enabled so the
                // user can retry.
                OpenIMInitializer.addFriend(info.account, "请求加好友", object : OnBase<String> {
                    override fun onSuccess(data: String?) {
                        ToastUtils.showToast(this@UserInfoActivity, "已发送好友申请")

                        btnSendMessage.text = "已申请好友"
                        btnSendMessage.isEnabled = false
                        btnSendMessage.isClickable = false
                        btnSendMessage.alpha = 0.85f
                    }
                    override fun onError(code: Int, error: String?) {
                        ToastUtils.showToast(this@UserInfoActivity, "申请失败：${error ?: code.toString()}")
                    }
                })
            }
            entrySendCard.visibility = View.GONE
            entryModifyRemark.visibility = View.GONE
            entryDeleteFriend.visibility = View.GONE
        }

        // Runs after the friend branch so that robot users always lose all five entries. For
        // everyone else, block and report are shown.
        if (isTargetRobotUser) {
            entrySendCard.visibility = View.GONE
            entryModifyRemark.visibility = View.GONE
            entryBlockUser.visibility = View.GONE
            entryDeleteFriend.visibility = View.GONE
            entryReportUser.visibility = View.GONE
        } else {
            entryBlockUser.visibility = View.VISIBLE
            entryReportUser.visibility = View.VISIBLE
        }


    }
    /**
     * Opens the report page with the target ID and the display name, falling back to the account
     * when the name is blank. An exception from startActivity becomes a toast.
     */
    private fun openReportUserPage() {
        if (targetAccount.isBlank()) {
            ToastUtils.showToast(this, "用户ID缺失，无法举报")
            return
        }
        try {
            val intent = Intent(this, ReportUserActivity::class.java).apply {
                putExtra("extra_target_user_id", targetAccount)
                putExtra("extra_target_user_name", if (displayNameCache.isBlank()) targetAccount else displayNameCache)
            }
            startActivity(intent)
        } catch (e: Exception) {

            ToastUtils.showToast(this, "举报功能暂时不可用")
        }
    }
    /**
     * Runs from onCreate and from every onResume, so the entry refreshes after returning from
     * BlacklistActivity. SDK errors and exceptions are swallowed, leaving the entry in its current
     * state.
     */
    private fun checkBlacklistStatus() {

        if (isTargetRobotUser) {
            entryBlockUser.visibility = View.GONE
            return
        }
        try {
            OpenIMInitializer.getBlackList(object : OnBase<List<io.openim.android.sdk.models.UserInfo>> {
                override fun onSuccess(data: List<io.openim.android.sdk.models.UserInfo>?) {
                    // A null list counts as not blocked.
                    val inBlack = data?.any { it.userID == targetAccount } == true
                    runOnUiThread { updateBlockEntryUI(inBlack) }
                }
                override fun onError(code: Int, error: String?) { }
            })
        } catch (e: Exception) {
        }
    }

    /**
     * Expects entryBlockUser to be a ViewGroup whose first child is the title TextView. If that
     * child is not a TextView, only the click behaviour changes. When blocked, a tap opens the
     * blacklist page instead of blocking again.
     */
    fun updateBlockEntryUI(blocked: Boolean) {
        val titleTv = (entryBlockUser as ViewGroup).getChildAt(0) as? TextView
        if (blocked) {
            titleTv?.text = "已拉黑"
            titleTv?.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
            entryBlockUser.setOnClickListener {
                try {
                    startActivity(Intent(this, BlacklistActivity::class.java))
                } catch (e: Exception) {
                    ToastUtils.showToast(this, "无法打开黑名单页")
                }
            }
        } else {
            titleTv?.text = "拉黑用户"
            titleTv?.setTextColor(ContextCompat.getColor(this, android.R.color.black))
            entryBlockUser.setOnClickListener { confirmAndBlockUser() }
        }
    }

    /**
     * Opens ChatActivity for the one-to-one conversation with the target, passing the SDK
     * conversation when it can be fetched and a minimal description when it cannot.
     */
    private fun startSingleChat() {
        val owner = OpenIMInitializer.getLoginUserID()
            .ifEmpty {
                val cur = UserManager.getCurrentUser(this)
                cur?.account ?: ""
            }
        val peer = targetAccount
        if (owner.isBlank() || peer.isBlank()) {
            ToastUtils.showToast(this, "无法发起会话：用户信息缺失")
            return
        }

        // Sorting makes both sides build the same ID. For example, owner "b2" and peer "a1" give
        // "si_a1_b2".
        val (a, b) = listOf(owner, peer).sorted()
        val conversationID = "si_${a}_${b}"

        val displayName = displayNameCache.ifBlank { peer }
        try {
            // Records the selection and marks the conversation read before opening it. Any failure
            // here is ignored and the chat still opens.
            ConversationEvents.lastSelectedConversationID = conversationID
            OpenIMInitializer.markConversationRead(conversationID)
        } catch (e: Exception) {  }

        val intent = Intent(this, ChatActivity::class.java)
        try {

            // Looks up the conversation with session type 1 and the peer ID. On success the whole
            // object is passed as JSON along with its ID, title and type; if serialization throws,
            // only the three plain extras are sent.
            OpenIMInitializer.getConversation(object : OnBase<ConversationInfo> {
                override fun onSuccess(data: ConversationInfo) {
                    try {
                        val json = Gson().toJson(data)
                        intent.putExtra("conversation_json", json)
                        intent.putExtra("conversation_id", data.conversationID)
                        intent.putExtra("conversation_title", data.showName)
                        intent.putExtra("conversation_type", data.conversationType)
                        startActivity(intent)
                    } catch (e: Exception) {
                        intent.putExtra("conversation_id", data.conversationID)
                        intent.putExtra("conversation_title", data.showName)
                        intent.putExtra("conversation_type", data.conversationType)
                        startActivity(intent)
                    }
                }

                // When the lookup fails, a map with the same keys is built from the local ID, the
                // display name and type 1, so ChatActivity still gets a conversation_json.
                override fun onError(code: Int, error: String?) {
                    try {
                        val fallbackMap = mapOf(
                            "conversationID" to conversationID,
                            "conversationType" to 1,
                            "showName" to displayName,
                            "userID" to peer
                        )
                        val json = Gson().toJson(fallbackMap)
                        intent.putExtra("conversation_json", json)
                        intent.putExtra("conversation_id", conversationID)
                        intent.putExtra("conversation_title", displayName)
                        intent.putExtra("conversation_type", 1)
                        startActivity(intent)
                    } catch (e: Exception) {

                        intent.putExtra("conversation_id", conversationID)
                        intent.putExtra("conversation_title", displayName)
                        intent.putExtra("conversation_type", 1)
                        startActivity(intent)
                    }
                }
            }, 1, peer)
        } catch (e: Exception) {
            try {
                val fallbackMap = mapOf(
                    "conversationID" to conversationID,
                    "conversationType" to 1,
                    "showName" to displayName,
                    "userID" to peer
                )
                val json = Gson().toJson(fallbackMap)
                intent.putExtra("conversation_json", json)
            } catch (ee: Exception) {
            }
            intent.putExtra("conversation_id", conversationID)
            intent.putExtra("conversation_title", displayName)
            intent.putExtra("conversation_type", 1)
            startActivity(intent)
        }
    }

    /**
     * Rechecks the blacklist each time the screen returns to the foreground, including after the
     * user visits BlacklistActivity.
     */
    override fun onResume() {
        super.onResume()
        checkBlacklistStatus()
    }
}
