/*
 * Runs one chat screen for either a one-to-one or a group conversation. onCreate wires the views
 * and the adapter, turns the launch extras into conversationId, conversationType (the code uses 1
 * for single chats and 3 for groups) and peerUserId or groupID, and then opens the conversation.
 * History arrives from OpenIMInitializer in pages of PAGE_SIZE and is merged into
 * messageAdapter.messages. loadedMsgKeys and addNewMessage make pages, refreshes and incoming
 * messages skip or replace rows that are already shown. Text, quotes, @-mentions, pictures, video,
 * files, voice and custom emoji are all sent through OpenIMInitializer.sendMessage, with
 * receivers() choosing the user or group target. Long-press actions, revoke, delete and
 * multi-select edit that same list in place, and the companion object holds the request codes and
 * the voice-recording start and finish routines.
 */
package com.example.dkchat

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.databinding.ActivityChatBinding
import com.example.dkchat.databinding.BottomSheetCallTypeBinding
import com.example.dkchat.databinding.BottomSheetCameraTypeBinding
import com.example.dkchat.forward.ForwardMessageActivity
import com.example.dkchat.forward.ForwardMessageListHolder
import com.example.dkchat.forward.MergerMessageSource
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.manager.CallReportingManager
import com.example.dkchat.network.CustomEmoji
import com.example.dkchat.network.FavoriteMessageReq
import com.example.dkchat.ui.WaveformView
import com.example.dkchat.ui.activity.CameraXCameraActivity
import com.example.dkchat.ui.adapter.CustomEmojiAdapter
import com.example.dkchat.ui.adapter.MessageAdapter
import com.example.dkchat.ui.EmojiSearchActivity
import com.example.dkchat.ui.media.MediaItem
import com.example.dkchat.ui.media.MediaType
import com.example.dkchat.ui.media.MediaViewerActivity
import com.example.dkchat.ui.reader.TextReaderActivity
import com.example.dkchat.utils.AudioPlayerManager
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.PermissionPurposeDialog
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.tencent.cloud.tuikit.engine.call.TUICallDefine
import com.tencent.qcloud.tuikit.tuicallkit.TUICallKit
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.AtUserInfo
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.NotificationElem
import io.openim.android.sdk.models.PictureElem
import io.openim.android.sdk.models.PictureInfo
import io.openim.android.sdk.models.RevokedInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.random.Random

    /**
     * File-level one-shot flag. Code that changes the input text itself sets it first, so the
     * TextWatcher skips exactly one onTextChanged call and no @ selector opens for inserted text.
     * Because it is top-level, every ChatActivity instance in the process shares it.
     */
    private var suppressAtDetectionOnce = false

/**
 * 聊天页：单聊与群聊共用
 */
class ChatActivity : AppCompatActivity() {

    lateinit var binding: ActivityChatBinding
    lateinit var messageAdapter: MessageAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var layoutInput: LinearLayout
    lateinit var announcementBanner: TextView
    /**
     * Main-looper handler. refreshCurrentConversation also uses it to schedule delayed reloads,
     * and onDestroy removes every callback on it, so queued reloads are dropped when the screen
     * goes away.
     */
    val announcementMarqueeHandler = Handler(Looper.getMainLooper())
    var announcementMarqueeStartRunnable: Runnable? = null
    val ANNOUNCEMENT_MARQUEE_DELAY_MS = 1500L
    /**
     * The long-press popup that is currently open. showMessageMenu dismisses it before building a
     * new one, and the dismiss listener clears this field only if it still points to that same
     * popup.
     */
    var messagePopupWindow: PopupWindow? = null
    /**
     * clientMsgIDs already present in the list. mergeHistory uses add() returning false to drop
     * duplicates. The set is cleared when history is cleared, and deleted IDs are removed from it,
     * so those messages can be loaded again later.
     */
    val loadedMsgKeys: MutableSet<String> = mutableSetOf()
    val atUserIDList: MutableList<String> = mutableListOf()
    val atUserInfoList: MutableList<AtUserInfo> = mutableListOf()
    /**
     * Per-message extras keyed by clientMsgID. Entries are removed when the message is revoked or
     * deleted, so a revoke notice never shows an old translation or transcript.
     */
    val translationInlineResults: MutableMap<String, String> = mutableMapOf()
    val audioTextResults: MutableMap<String, String> = mutableMapOf()
    var conversationId: String? = null
    var conversationTitle: String? = null
    /**
     * Defaults to 1. readConversationExtras always sets it to 1 or 3, and the rest of the class
     * branches only on those two values.
     */
    var conversationType: Int = 1
    var conversationInfo: ConversationInfo? = null
    /**
     * Read only by hideNonFriendBannerIfPeer. While it is false, that method does not recheck
     * friendship.
     */
    var nonFriendBannerSticky = false
    var peerUserId: String? = null
    var groupID: String? = null
    /**
     * Wall-clock start of the current voice recording. autoFinishRecordingAndSend subtracts it
     * from the current time and divides by 1000 to get the whole seconds it sends.
     */
    var recordStartTime = 0L

    /**
     * Login user ID, or the stored account as a fallback, or empty. peerOf, buildConversationID,
     * the "mine" checks and the adapter all compare against it.
     */
    private var currentUserID = ""
    /**
     * Guards loadHistory against overlapping requests. It is set before the SDK call and cleared
     * in both callbacks.
     */
    private var isLoadingHistory = false
    private var hasMoreHistory = true
    /**
     * Set by send() just before a message goes out. shouldScrollToBottom consumes it once, so the
     * list follows your own message even when you had scrolled up.
     */
    private var scrollOnNextAdd = false
    private var quoteMessage: Message? = null
    /**
     * clientMsgID that is still being searched for. Each history page retries locateMessage until
     * the message is found or history runs out.
     */
    private var pendingLocateId: String? = null
    private var otherConversationMessageCount = 0
    /**
     * Group privacy setting. A value of 1, while you are not the owner, blocks opening other
     * members' profiles from their avatars.
     */
    private var groupApplyMemberFriend: Int? = null
    private var groupOwnerUserID: String? = null
    /**
     * userID mapped to the exact name inserted after "@". sendTextFromInput checks the text for
     * "@" plus this name to decide which mentions survive.
     */
    private val atNames = mutableMapOf<String, String>()
    /**
     * Held in a BooleanRef so that the selector callback objects can flip it. While it is true,
     * typing "@" does not open a second selector.
     */
    private val isSelectingAtMembers = Ref.BooleanRef()
    private val customEmojis = mutableListOf<CustomEmoji>()
    private lateinit var customEmojiAdapter: CustomEmojiAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        recyclerView = binding.recyclerViewMessages
        layoutInput = binding.layoutInput
        announcementBanner = binding.announcementBanner
        // Must be set before the adapter is built and before readConversationExtras runs, because
        // both of them, and peerOf and buildConversationID, read it.
        currentUserID = OpenIMInitializer.getLoginUserID().ifEmpty { UserManager.getCurrentUser(this)?.account ?: "" }
        messageAdapter = MessageAdapter(this, currentUserID)
        // stackFromEnd keeps a short conversation anchored at the bottom of the screen, as a chat
        // view expects.
        recyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerView.adapter = messageAdapter
        // Runs before every setup call, because the header, input and panels read
        // conversationType, groupID and peerUserId.
        readConversationExtras()
        setupHeader()
        setupMessageList()
        setupInput()
        setupEmojiPanel()
        setupVoiceRecording()
        setupMorePanel()
        openConversation()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A reused instance only honours a new locate target. The conversation itself is not
        // re-read from the new intent.
        intent.getStringExtra("locate_message_id")?.let { locateMessage(it) }
    }

    /** Normalises the extras: groups by raw groupID or sg_ id, single chats by si_ id or user_id. */
    private fun readConversationExtras() {
        // If the JSON form fails to parse it becomes null, and every value then comes from the
        // separate extras alone.
        val fromJson = intent.getStringExtra("conversation_json")?.let {
            try { Gson().fromJson(it, ConversationInfo::class.java) } catch (e: Exception) { null }
        }
        // An explicit conversation_id extra wins over the one in the JSON. A missing id becomes
        // empty, which the cases below treat as "derive it".
        var id = intent.getStringExtra("conversation_id") ?: fromJson?.conversationID ?: ""
        val type = intent.getIntExtra("conversation_type", fromJson?.conversationType ?: 0)
        // Blank extras count as missing, so an empty group_id or user_id does not hide a usable
        // value in the JSON.
        val gid = intent.getStringExtra("group_id")?.takeIf { it.isNotBlank() } ?: fromJson?.groupID?.takeIf { it.isNotBlank() }
        val uid = intent.getStringExtra("user_id")?.takeIf { it.isNotBlank() } ?: fromJson?.userID?.takeIf { it.isNotBlank() }
        when {
            id.startsWith("si_") -> {
                conversationType = 1
                peerUserId = uid ?: peerOf(id)
            }
            id.startsWith("sg_") -> {
                conversationType = 3
                groupID = id.removePrefix("sg_")
            }
            // A single chat known only by its type or by a user ID. The id extra then holds the
            // peer's user ID, or nothing, so the real conversation ID is derived afterwards.
            type == 1 || (id.isEmpty() && uid != null) -> {
                conversationType = 1
                peerUserId = uid ?: id
                id = OpenIMInitializer.buildConversationID(currentUserID, peerUserId ?: "")
            }
            else -> {
                conversationType = 3
                groupID = gid ?: id
                id = "sg_$groupID"
            }
        }
        conversationId = id
        conversationTitle = intent.getStringExtra("conversation_title") ?: fromJson?.showName
        // Without the JSON form, a minimal ConversationInfo is built from the normalised values,
        // so later code can read conversationInfo without null checks on its basic fields.
        conversationInfo = fromJson ?: ConversationInfo().apply {
            conversationID = id
            conversationType = this@ChatActivity.conversationType
            userID = peerUserId
            groupID = this@ChatActivity.groupID
            showName = conversationTitle
        }
        // Fills gaps in a JSON object that lacks the user or group ID, keeping it in line with the
        // normalised fields.
        if (conversationInfo?.userID.isNullOrBlank()) conversationInfo?.userID = peerUserId
        if (conversationInfo?.groupID.isNullOrBlank()) conversationInfo?.groupID = groupID
        // Read here, and acted on once the first history page arrives through mergeHistory.
        pendingLocateId = intent.getStringExtra("locate_message_id")
        // 监听器按 intent 中的会话ID判断是否为当前会话
        intent.putExtra("conversation_id", id)
        // Writes the normalised prefixed ID and numeric type back, so any later reader of the
        // intent sees the same values as the fields.
        intent.putExtra("conversation_type", conversationType)
        groupID?.let { intent.putExtra("group_id", it) }
    }

    /**
     * Strips "si_" and removes the current user from either end. With currentUserID "u1":
     * "si_u1_u2" gives "u2" and "si_u2_u1" gives "u2". If the current user is on neither side,
     * everything after the first underscore is returned, so "si_a_b" gives "b".
     */
    private fun peerOf(cid: String): String {
        val pair = cid.removePrefix("si_")
        return when {
            pair.startsWith(currentUserID + "_") -> pair.removePrefix(currentUserID + "_")
            pair.endsWith("_$currentUserID") -> pair.removeSuffix("_$currentUserID")
            else -> pair.substringAfter("_")
        }
    }

    /**
     * Any ID without the si_ prefix counts as a group; an sg_ prefix is removed if present and the
     * rest is kept as is.
     */
    fun resolveSessionTypeAndSourceID(conversationId: String): Pair<Int, String> =
        if (conversationId.startsWith("si_")) 1 to peerOf(conversationId) else 3 to conversationId.removePrefix("sg_")

    private fun openConversation() {
        // Header text and call buttons are set from the extras first. The asynchronous
        // getConversation below refreshes them through ConversationInfoCallback.
        requestConversationTitleUpdate()
        updateCallButtonVisibility()
        val sourceID = if (conversationType == 3) groupID else peerUserId
        if (!sourceID.isNullOrBlank()) {
            OpenIMInitializer.getConversation(ConversationInfoCallback(this), conversationType, sourceID)
        }
        // Restores a saved draft. The flag stops an "@" in the draft from opening the member
        // selector, and the cursor is put at the end.
        conversationInfo?.draftText?.takeIf { it.isNotBlank() }?.let {
            suppressAtDetectionOnce = true
            binding.editTextMessage.setText(it)
            binding.editTextMessage.setSelection(it.length)
        }
        // The initial load fetches the newest page. Older pages follow only on upward scrolling or
        // a locate request.
        loadHistory(initial = true)
        // The friend-status banner check only applies to single chats with a known peer.
        if (conversationType == 1) peerUserId?.let { CheckFriendStatusBannerTask(this, it).check() }
        conversationId?.let { OpenIMInitializer.markConversationRead(it) }
    }

    // ---- header, banners, background ----

    private fun setupHeader() {
        binding.btnBack.setOnClickListener { finish() }
        // This button is shown by incrementOtherConversationMessageCount. Tapping it closes this
        // screen, presumably returning to the conversation list.
        binding.btnOtherMessages.setOnClickListener { finish() }
        binding.tvSubtitle.visibility = View.GONE
        binding.btnSettings.setOnClickListener {
            // onActivityResult sends REQUEST_SETTINGS here even when the result is not OK, passing
            // null data in that case.
            startActivityForResult(
                Intent(this, ConversationSettingsActivity::class.java)
                    .putExtra("conversation_id", conversationId)
                    .putExtra("conversation_type", conversationType)
                    .putExtra("conversation_title", conversationTitle)
                    .putExtra("user_id", peerUserId)
                    .putExtra("group_id", groupID),
                REQUEST_SETTINGS
            )
        }
    }

    /** Back from the settings page: leave a quit/dismissed group, drop cleared history, then reload the conversation (title, background, announcement). */
    private fun onSettingsResult(data: Intent?) {
        // data is null when settings ended without RESULT_OK, so every check below is false and
        // only the closing conversation re-fetch runs.
        if (data?.getBooleanExtra("exit_to_list", false) == true) {
            finish()
            return
        }
        // The keys are cleared with the rows, otherwise messages reloaded later would be dropped
        // as duplicates by mergeHistory.
        if (data?.getBooleanExtra("history_cleared", false) == true) {
            messageAdapter.messages.clear()
            loadedMsgKeys.clear()
            messageAdapter.notifyDataSetChanged()
        }
        data?.getStringExtra("updated_group_name")?.let {
            conversationTitle = it
            conversationInfo?.showName = it
        }
        // A member change triggers an immediate reload of the newest page, merged in place without
        // showing the spinner.
        if (data?.getBooleanExtra("members_updated", false) == true) refreshCurrentConversation(false, 0L)
        val sourceID = if (conversationType == 3) groupID else peerUserId
        // The conversation info is fetched again every time, so the title, background and
        // announcement follow changes made in settings.
        if (!sourceID.isNullOrBlank()) OpenIMInitializer.getConversation(ConversationInfoCallback(this), conversationType, sourceID)
    }

    fun requestConversationTitleUpdate() {
        // Precedence: the friend remark (single chats only), then a non-blank showName, then the
        // launch title, then an empty string.
        val remark = if (conversationType == 1) peerUserId?.let { FriendUtils.getRemarkName(it) } else null
        binding.tvTitle.text = remark ?: conversationInfo?.showName?.takeIf { it.isNotBlank() } ?: conversationTitle ?: ""
        // recvMsgOpt is treated as 0 when missing, and any non-zero value shows the mute icon.
        binding.ivMuteIcon.visibility = if ((conversationInfo?.recvMsgOpt ?: 0) != 0) View.VISIBLE else View.GONE
    }

    fun updateCallButtonVisibility() {
        // Calls are offered in every group, and in single chats unless FriendUtils reports the
        // peer as a robot user.
        val canCall = conversationType == 3 || (conversationType == 1 && !FriendUtils.isRobotUser(peerUserId ?: ""))
        binding.buttonCall.visibility = if (canCall) View.VISIBLE else View.GONE
        binding.layoutVideoCall.visibility = if (canCall) View.VISIBLE else View.GONE
    }

    fun applyChatBackgroundFromEx(ex: String?) {
        // A blank ex, invalid JSON or a missing chatBackground key all give "" and hide the
        // background; optString returns "" for a missing key.
        val url = try { if (ex.isNullOrBlank()) "" else JSONObject(ex).optString("chatBackground") } catch (e: Exception) { "" }
        if (url.isBlank()) {
            binding.chatBackgroundImage.visibility = View.GONE
        } else {
            binding.chatBackgroundImage.visibility = View.VISIBLE
            binding.chatBackgroundImage.load(url)
        }
    }

    fun loadGroupAnnouncementIfNeeded() {
        // Returns early without a group ID or in single chats. The banner is then filled by
        // AnnouncementSuccessListener.
        val gid = groupID ?: return
        if (conversationType != 3) return
        OpenIMInitializer.getGroupsInfo(AnnouncementSuccessListener(this, gid), listOf(gid))
    }

    /**
     * Wraps the load in runOnUiThread so that callers on other threads can trigger it.
     */
    fun refreshGroupAnnouncementBanner() = runOnUiThread { loadGroupAnnouncementIfNeeded() }

    fun updateGroupPrivacySettings(groupID: String, applyMemberFriend: Int?, ownerUserID: String?) {
        // Ignores updates for other groups, since listeners may report changes for any group.
        if (groupID != this.groupID) return
        groupApplyMemberFriend = applyMemberFriend
        groupOwnerUserID = ownerUserID
    }

    fun fadeInBanner(view: View) {
        // Does nothing if the view is already fully shown; otherwise it restarts from transparent
        // and fades in over 200 ms.
        if (view.visibility == View.VISIBLE && view.alpha == 1f) return
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(200).start()
    }

    fun fadeOutBanner(view: View) {
        if (view.visibility != View.VISIBLE) return
        // After hiding, alpha is reset to 1, so a later direct VISIBLE change does not leave the
        // view invisible.
        view.animate().alpha(0f).setDuration(200).withEndAction { view.visibility = View.GONE; view.alpha = 1f }.start()
    }

    fun showNonFriendBanner() {
        announcementBanner.text = "对方不是你的好友"
        // Clears any click action left over from an announcement, so tapping this text does
        // nothing.
        announcementBanner.setOnClickListener(null)
        fadeInBanner(announcementBanner)
    }

    fun hideNonFriendBannerIfPeer(userId: String) {
        // Rechecks only for the current peer, and only while the sticky flag is set; otherwise the
        // banner stays as it is.
        if (userId != peerUserId || !nonFriendBannerSticky) return
        CheckFriendStatusBannerTask(this, userId).check()
    }

    fun incrementOtherConversationMessageCount() = runOnUiThread {
        // Counts messages from other conversations for the life of this screen; nothing shown here
        // resets the count.
        otherConversationMessageCount++
        binding.btnOtherMessages.text = "${otherConversationMessageCount}条其他消息"
        binding.btnOtherMessages.visibility = View.VISIBLE
    }

    fun onAvatarClick(message: Message) {
        val uid = message.sendID ?: return
        // Blocked only in a group, for someone else's avatar, when applyMemberFriend is 1 and you
        // are not the owner. Your own avatar always opens.
        if (conversationType == 3 && uid != currentUserID && groupApplyMemberFriend == 1 && groupOwnerUserID != currentUserID) {
            ToastUtils.showToast(this, "群主已禁止群成员互相查看资料")
            return
        }
        startActivity(Intent(this, UserInfoActivity::class.java).putExtra("extra_account", uid))
    }

    // ---- message list ----

    private fun setupMessageList() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                // A negative dy means the user is scrolling toward older messages. Within two rows
                // of the top an older page is requested, and loadHistory's guard stops repeat
                // requests while one is in flight.
                if (dy < 0 && lm.findFirstVisibleItemPosition() <= 2) loadHistory(initial = false)
                binding.fabScrollToBottom.visibility = if (isUserAtBottom()) View.GONE else View.VISIBLE
            }
        })
        binding.fabScrollToBottom.setOnClickListener { scrollToBottom(true) }
        binding.btnSelectToHere.setOnClickListener { selectToHere() }
    }

    /** Loads the newest page ([initial]) or the page before the oldest loaded message. */
    private fun loadHistory(initial: Boolean) {
        // No conversation ID means there is nothing to page.
        val cid = conversationId ?: return
        // Initial loads skip the hasMoreHistory check. Older-page loads stop once the SDK has
        // reported the end.
        if (isLoadingHistory || (!initial && !hasMoreHistory)) return
        isLoadingHistory = true
        binding.progressBarLoading.visibility = View.VISIBLE
        // The anchor for an older page is the first row that has a clientMsgID and a positive seq.
        // This skips local temp messages, which have no seq yet. An initial load passes null to
        // get the newest page.
        val start = if (initial) null else messageAdapter.messages.firstOrNull { !it.clientMsgID.isNullOrBlank() && it.seq > 0 }
        OpenIMInitializer.getAdvancedHistoryMessageList(object : OnBase<List<AdvancedMessage>> {
            override fun onError(code: Int, error: String?) {
                isLoadingHistory = false
                binding.progressBarLoading.visibility = View.GONE
                FileLogger.e("ChatActivity", "加载历史消息失败: code=$code, error=$error")
            }

            override fun onSuccess(data: List<AdvancedMessage>) {
                isLoadingHistory = false
                binding.progressBarLoading.visibility = View.GONE
                // Only the first AdvancedMessage is used. An empty result leaves page null, and
                // hasMoreHistory becomes false because only an explicit isEnd == false keeps
                // paging.
                val page = data.firstOrNull()
                hasMoreHistory = page?.isEnd == false
                mergeHistory(page?.messageList.orEmpty(), initial)
            }
        }, cid, start, PAGE_SIZE, 0)
    }

    private fun mergeHistory(list: List<Message>, initial: Boolean) {
        // Messages without a clientMsgID are always kept. For the rest, add() both records the key
        // and filters out IDs already shown. The survivors are ordered with
        // MessageSeqThenComparator wrapping MessageCreateTimeComparator.
        val fresh = list.filter { m -> m.clientMsgID.isNullOrBlank() || loadedMsgKeys.add(m.clientMsgID!!) }
            .sortedWith(MessageSeqThenComparator(MessageCreateTimeComparator(), this))
        if (fresh.isEmpty()) {
            // An all-duplicate or empty page during a locate keeps paging if more history exists;
            // otherwise the target is dropped without a toast.
            pendingLocateId?.let { if (hasMoreHistory) loadHistory(false) else pendingLocateId = null }
            return
        }
        if (initial) {
            // Incoming messages may already be in the list, so the whole list is re-sorted rather
            // than just appended to.
            messageAdapter.messages.addAll(fresh)
            messageAdapter.messages.sortWith(MessageSeqThenComparator(MessageCreateTimeComparator(), this))
            messageAdapter.notifyDataSetChanged()
            scrollToBottom(false)
        } else {
            // Older pages go in front, and only that range is reported as inserted.
            messageAdapter.messages.addAll(0, fresh)
            messageAdapter.notifyItemRangeInserted(0, fresh.size)
        }
        // After every page the pending target is tried again; locateMessage either finds it or
        // pages further.
        pendingLocateId?.let { locateMessage(it) }
    }

    /** Scrolls to and highlights a message, paging older history until it is found. */
    fun locateMessage(clientMsgID: String) {
        if (clientMsgID.isBlank()) return
        val position = findMessagePosition(clientMsgID)
        if (position >= 0) {
            pendingLocateId = null
            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, recyclerView.height / 3)
            messageAdapter.highlightedId = clientMsgID
            messageAdapter.notifyItemChanged(position)
            // The highlight is cleared after 2000 ms. The position is looked up again because rows
            // may have been inserted or removed in the meantime.
            recyclerView.postDelayed({
                messageAdapter.highlightedId = null
                val now = findMessagePosition(clientMsgID)
                if (now >= 0) messageAdapter.notifyItemChanged(now)
            }, 2000)
        } else if (hasMoreHistory) {
            pendingLocateId = clientMsgID
            loadHistory(initial = false)
        } else {
            pendingLocateId = null
            ToastUtils.showToast(this, "未找到该消息")
        }
    }

    fun getMessageSeqForDisplay(message: Message): Long = message.seq

    /**
     * Linear search by clientMsgID; an empty ID gives -1 without scanning.
     */
    fun findMessagePosition(clientMsgID: String): Int =
        if (clientMsgID.isEmpty()) -1 else messageAdapter.messages.indexOfFirst { it.clientMsgID == clientMsgID }

    /** Adds a message once: a message already in the list (same clientMsgID) is replaced instead. */
    fun addNewMessage(message: Message) {
        val id = message.clientMsgID
        // A known ID replaces its row in place, keeping its position even if the new copy would
        // sort differently, such as a temp message updated after sending.
        val existing = if (id.isNullOrBlank()) -1 else findMessagePosition(id)
        if (existing >= 0) {
            messageAdapter.messages[existing] = message
            messageAdapter.notifyItemChanged(existing)
            return
        }
        // Records the key so a later history page does not add the same message again.
        if (!id.isNullOrBlank()) loadedMsgKeys.add(id)
        // 晚到的旧消息按时间插入，而不是排在最后
        val order = MessageSeqThenComparator(MessageCreateTimeComparator(), this)
        // Inserts before the first message ordered after this one, or at the end if there is none.
        // With rows of seq 5, 7 and 9, a message with seq 8 goes to index 2.
        val at = messageAdapter.messages.indexOfFirst { order.compare(it, message) > 0 }.let { if (it < 0) messageAdapter.messages.size else it }
        messageAdapter.messages.add(at, message)
        messageAdapter.notifyItemInserted(at)
        // The row above the new one is rebound as well.
        if (at > 0) messageAdapter.notifyItemChanged(at - 1)
    }

    fun addOrUpdateIncomingMessage(msg: Message) = runOnUiThread {
        // Captured before the insert, because the insert raises itemCount and would change the
        // answer.
        val atBottom = isUserAtBottom()
        addNewMessage(msg)
        // Advances the last-read time to this message's send time. The conversation is marked read
        // only for messages from others.
        conversationId?.let { cid ->
            OpenIMInitializer.setLastReadTime(cid, msg.sendTime)
            if (msg.sendID != currentUserID) OpenIMInitializer.markConversationRead(cid)
        }
        // If the user was reading older messages they are left in place, and the scroll-down
        // button appears instead.
        if (atBottom) scrollToBottom(true) else binding.fabScrollToBottom.visibility = View.VISIBLE
    }

    /** Reloads the newest page after [delayMs], keeping what is already shown. */
    fun refreshCurrentConversation(showLoading: Boolean, delayMs: Long) {
        // Runs through the main handler after delayMs. It neither sets isLoadingHistory nor
        // changes hasMoreHistory, and each message goes through addNewMessage, so known IDs are
        // replaced and new ones are inserted in order.
        announcementMarqueeHandler.postDelayed({
            if (showLoading) binding.progressBarLoading.visibility = View.VISIBLE
            val cid = conversationId ?: return@postDelayed
            OpenIMInitializer.getAdvancedHistoryMessageList(object : OnBase<List<AdvancedMessage>> {
                override fun onError(code: Int, error: String?) {
                    binding.progressBarLoading.visibility = View.GONE
                }

                override fun onSuccess(data: List<AdvancedMessage>) {
                    binding.progressBarLoading.visibility = View.GONE
                    val atBottom = isUserAtBottom()
                    data.firstOrNull()?.messageList.orEmpty().forEach { addNewMessage(it) }
                    if (atBottom) scrollToBottom(false)
                }
            }, cid, null, PAGE_SIZE, 0)
        }, delayMs)
    }

    fun isUserAtBottom(): Boolean {
        // Any layout manager other than a LinearLayoutManager counts as being at the bottom.
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return true
        val last = lm.findLastVisibleItemPosition()
        // Being within the last two rows counts as the bottom: with 50 items, a last visible
        // position of 48 or 49 qualifies. NO_POSITION (empty or not yet laid out) also counts.
        return last == RecyclerView.NO_POSITION || last >= messageAdapter.itemCount - 2
    }

    /**
     * Reads and clears scrollOnNextAdd, so a sent message forces one scroll and later checks fall
     * back to the position test.
     */
    fun shouldScrollToBottom(): Boolean {
        val sent = scrollOnNextAdd
        scrollOnNextAdd = false
        return sent || isUserAtBottom()
    }

    fun scrollToBottom(smooth: Boolean) {
        val last = messageAdapter.itemCount - 1
        // With an empty list there is nothing to scroll to, and the button is left as it is.
        if (last < 0) return
        if (smooth) {
            // The smooth scroll goes through BottomSmoothScroller targeting the last row; the
            // instant path just jumps.
            recyclerView.layoutManager?.startSmoothScroll(BottomSmoothScroller(this).apply { targetPosition = last })
        } else {
            recyclerView.scrollToPosition(last)
        }
        binding.fabScrollToBottom.visibility = View.GONE
    }

    // ---- input, sending ----

    private fun setupInput() {
        val edit = binding.editTextMessage
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Consumes the one-shot flag, so programmatic setText or insert calls skip @
                // detection exactly once.
                if (suppressAtDetectionOnce) {
                    suppressAtDetectionOnce = false
                    return
                }
                // Opens the selector only in groups, only when exactly one character was inserted
                // and it is '@', and only if no selector is open. Typing "hi @" triggers it;
                // pasting "@bob" (count 4) does not.
                if (conversationType == 3 && count == 1 && s != null && start < s.length && s[start] == '@' && !isSelectingAtMembers.element) {
                    showGroupMemberSelector()
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // The send button and the more button swap places: send appears while there is any
                // text, more while the field is empty.
                val hasText = !s.isNullOrEmpty()
                binding.buttonSend.visibility = if (hasText) View.VISIBLE else View.GONE
                binding.buttonMore.visibility = if (hasText) View.GONE else View.VISIBLE
            }
        })
        binding.buttonSend.visibility = View.GONE
        binding.buttonSend.setOnClickListener { sendTextFromInput() }
        binding.quoteView.cancelQuoteButton.setOnClickListener { cancelQuote() }
        // Focusing the text field closes the emoji panel, so the panel and the keyboard are not
        // both shown.
        edit.setOnFocusChangeListener { _, focused -> if (focused) binding.emojiPanel.root.visibility = View.GONE }
    }

    /**
     * Returns (user, null) for single chats and (null, group) for groups, each falling back to
     * conversationInfo when the field is missing.
     */
    private fun receivers(): Pair<String?, String?> =
        if (conversationType == 3) null to (groupID ?: conversationInfo?.groupID) else (peerUserId ?: conversationInfo?.userID) to null

    private fun sendTextFromInput() {
        val text = binding.editTextMessage.text.toString()
        if (text.isBlank()) return
        val manager = OpenIMClient.getInstance().messageManager
        val quoted = quoteMessage
        // Keeps only picked members whose name still appears as "@name". If the user picked Bob
        // and then deleted "@Bob", Bob is not mentioned.
        val atIds = atUserIDList.filter { id -> atNames[id]?.let { text.contains("@$it") } ?: false }
        // Priority order: a quote wins over mentions, mentions apply only in groups with at least
        // one surviving ID, and otherwise a plain text message is sent. Each kind gets its own
        // send callback.
        val (message, callback) = when {
            quoted != null -> manager.createQuoteMessage(text, quoted) to QuoteMessageSendCallback(this)
            conversationType == 3 && atIds.isNotEmpty() ->
                manager.createTextAtMessage(text, atIds, atUserInfoList.filter { it.atUserID in atIds }, null) to AtMessageSendCallback(this)
            else -> manager.createTextMessage(text) to TextMessageSendCallback(this)
        }
        send(message, callback)
        // The input and the mention and quote state are reset right after the send call, without
        // waiting for the result.
        binding.editTextMessage.setText("")
        atUserIDList.clear()
        atUserInfoList.clear()
        atNames.clear()
        cancelQuote()
    }

    private fun send(message: Message, callback: OnBase<Message>) {
        val (recvUid, recvGid) = receivers()
        // Set before the asynchronous send, so the echoed message scrolls into view through
        // shouldScrollToBottom.
        scrollOnNextAdd = true
        OpenIMInitializer.sendMessage(message, recvUid, recvGid, callback)
    }

    fun reEditRevoked(originalContent: String) {
        // The restored text may be a single "@", which would otherwise open the member selector.
        suppressAtDetectionOnce = true
        binding.editTextMessage.setText(originalContent)
        binding.editTextMessage.setSelection(originalContent.length)
        binding.editTextMessage.requestFocus()
    }

    private fun startQuote(message: Message) {
        quoteMessage = message
        val quote = binding.quoteView
        quote.root.visibility = View.VISIBLE
        // Sender shown as the friend remark if there is one, else the nickname carried in the
        // message, else empty.
        quote.quoteSender.text = FriendUtils.getRemarkName(message.sendID ?: "") ?: message.senderNickname ?: ""
        quote.quoteContent.text = summaryOf(message)
        // Thumbnail preference: picture snapshot URL, then the local picture path, then the video
        // snapshot. With none of these, the preview is hidden.
        val thumb = message.pictureElem?.snapshotPicture?.url ?: message.pictureElem?.sourcePath ?: message.videoElem?.snapshotUrl
        quote.quoteImagePreview.visibility = if (thumb.isNullOrBlank()) View.GONE else View.VISIBLE
        if (!thumb.isNullOrBlank()) quote.quoteImagePreview.load(thumb)
        // Type checks follow summaryOf's labels: 104 video shows a play badge, 108 card shows an
        // avatar, and 103 voice or 105 file shows an icon.
        quote.quoteVideoPlayButton.visibility = if (message.contentType == 104) View.VISIBLE else View.GONE
        quote.quoteCardAvatar.visibility = if (message.contentType == 108) View.VISIBLE else View.GONE
        if (message.contentType == 108) quote.quoteCardAvatar.load(message.cardElem?.faceURL)
        quote.quoteTypeIcon.visibility = if (message.contentType == 103 || message.contentType == 105) View.VISIBLE else View.GONE
        // The icon resource is set even when the icon is hidden; voice gets the audio icon and
        // every other type the file icon.
        quote.quoteTypeIcon.setImageResource(if (message.contentType == 103) R.drawable.audio_file_24px else R.drawable.file_present_24px)
        binding.editTextMessage.requestFocus()
    }

    private fun cancelQuote() {
        // Clearing the message is what stops sendTextFromInput from creating a quote message.
        quoteMessage = null
        binding.quoteView.root.visibility = View.GONE
    }

    /**
     * Text-like types return their raw text, and the others return a bracketed label. Copy,
     * translate, read-aloud and the quote preview all use this.
     */
    fun summaryOf(message: Message): String = when (message.contentType) {
        101 -> message.textElem?.content.orEmpty()
        106 -> message.atTextElem?.text.orEmpty()
        114 -> message.quoteElem?.text.orEmpty()
        102 -> "[图片]"
        103 -> "[语音]"
        104 -> "[视频]"
        105 -> "[文件] ${message.fileElem?.fileName.orEmpty()}"
        107 -> "[聊天记录]"
        108 -> "[名片] ${message.cardElem?.nickname.orEmpty()}"
        109 -> "[位置]"
        115 -> "[表情]"
        else -> "[消息]"
    }

    // ---- @ members ----

    private fun showGroupMemberSelector() {
        val gid = groupID ?: return
        // Set before the sheet is shown, so typing more "@" characters cannot open a second sheet.
        // The dismiss callback resets it.
        isSelectingAtMembers.element = true
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_group_members, null)
        sheet.setContentView(view)
        val recycler = view.findViewById<RecyclerView>(R.id.recyclerMembers)
        val editSearch = view.findViewById<EditText>(R.id.editSearch)
        val textEmpty = view.findViewById<TextView>(R.id.textEmpty)
        val textSelectedCount = view.findViewById<TextView>(R.id.textSelectedCount)
        val progressLoading = view.findViewById<ProgressBar>(R.id.progressLoading)
        // allMembers holds the full list, displayMembers the filtered view the adapter draws, and
        // selectedUserIds the picks in the order they were made.
        val allMembers = mutableListOf<GroupMembersInfo>()
        val displayMembers = mutableListOf<GroupMembersInfo>()
        val selectedUserIds = linkedSetOf<String>()
        val adapter = GroupMemberAdapter(this, displayMembers, selectedUserIds, textSelectedCount)
        // These refs are shared between the scroll listener and loadMemberPage, so only one load
        // runs at a time and loading stops once noMore is set.
        val isLoadingPage = Ref.BooleanRef()
        val noMore = Ref.BooleanRef()
        val offset = Ref.IntRef()
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        recycler.addOnScrollListener(
            ScrollLoadListener(adapter, isLoadingPage, noMore, this, progressLoading, offset, MEMBER_PAGE_SIZE, allMembers, false, editSearch, displayMembers, textEmpty)
        )
        editSearch.addTextChangedListener(SearchTextWatcher(displayMembers, allMembers, textEmpty, adapter))
        loadMemberPage(isLoadingPage, noMore, this, progressLoading, offset, MEMBER_PAGE_SIZE, allMembers, false, editSearch, displayMembers, textEmpty, adapter)
        // The friend list is requested as well, and its callback is given the same search box,
        // lists and adapter.
        RetrofitClient.getInstance().create(com.example.dkchat.api.FriendApi::class.java).getFriendList().enqueue(GroupMemberSelectorCallback(editSearch, displayMembers, allMembers, textEmpty, adapter))
        view.findViewById<View>(R.id.btnCancel).setOnClickListener { sheet.dismiss() }
        view.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            // Chosen members come in allMembers order, not in the order they were picked.
            val chosen = allMembers.filter { it.userID in selectedUserIds }
            // The selection is reported to the callback first, then the names are written into the
            // input.
            AtMembersSelectedCallback(this, isSelectingAtMembers)(chosen.mapNotNull { it.userID })
            insertAtMembers(chosen)
            sheet.dismiss()
        }
        sheet.setOnDismissListener { AtMembersDismissCallback(isSelectingAtMembers)() }
        sheet.show()
        FileLogger.d("ChatActivity", "打开@成员选择: $gid")
    }

    private fun insertAtMembers(members: List<GroupMembersInfo>) {
        val edit = binding.editTextMessage
        val text = edit.text ?: return
        // A missing selection (-1) is treated as position 0.
        val cursor = edit.selectionStart.coerceAtLeast(0)
        // 输入框里已经有用户敲下的 "@"，第一个成员只补名字
        val typedAt = cursor > 0 && text[cursor - 1] == '@'
        val insert = members.mapIndexed { i, m ->
            val name = FriendUtils.getRemarkName(m.userID ?: "") ?: m.nickname ?: m.userID ?: ""
            // The inserted name is recorded per user, because sendTextFromInput later looks for
            // exactly "@" plus this name in the text.
            atNames[m.userID ?: ""] = name
            atUserInfoList.add(AtUserInfo().apply { atUserID = m.userID; groupNickname = name })
            (if (i == 0 && typedAt) "" else "@") + name + " "
        }.joinToString("")
        // The inserted text changes the field, so detection is suppressed for that one change.
        suppressAtDetectionOnce = true
        text.insert(cursor, insert)
    }

    // ---- long-press menu ----

    fun showMessageMenu(message: Message, anchor: View) {
        messagePopupWindow?.dismiss()
        val items = mutableListOf<Pair<String, () -> Unit>>()
        if (messageAdapter.multiSelectMode) {
            // In multi-select mode the actions work on every selected row, in list order. The
            // labels show the count, and an empty selection does nothing.
            val selected = messageAdapter.messages.filter { it.clientMsgID in messageAdapter.selectedIds }
            items += "删除(${selected.size})" to { if (selected.isNotEmpty()) confirmDelete(selected) }
            items += "转发(${selected.size})" to { if (selected.isNotEmpty()) forwardMessages(selected) }
            items += "取消多选" to { exitMultiSelect() }
        } else {
            val type = message.contentType
            val mine = message.sendID == currentUserID
            // The code treats status 2 as a sent message. Quote, forward, favourite and revoke are
            // offered only for sent messages.
            val sent = message.status == 2
            if (type == 101 || type == 106 || type == 114) {
                items += "复制" to { copyText(summaryOf(message)) }
                items += "翻译" to { translate(message) }
                items += "朗读" to { readAloud(summaryOf(message)) }
            }
            if (type == 103) items += "转文字" to { audioToText(message) }
            if (sent) items += "引用" to { startQuote(message) }
            // Forward is offered for sent messages, except voice messages received from others.
            if (sent && !(type == 103 && !mine)) items += "转发" to ForwardMessageAction(message, this)
            if (sent) items += "收藏" to { addFavorite(message) }
            if (type == 102) items += "编辑" to MediaEditAction(message, this)
            if (type == 102 || type == 104) items += "保存" to MessageMenuDismissAction(this, message)
            // Download is offered for files and for type 110 messages, except those whose custom
            // description is "call_msg".
            if (type == 105 || (type == 110 && message.customElem?.description != "call_msg")) items += "下载" to MessageFileDownloadAction(this, message)
            if (type == 115 && !mine) items += "添加到表情" to { addStickerToMine(message) }
            // Revoke is offered only for your own sent messages. Delete and multi-select are
            // always offered.
            if (mine && sent) items += "撤回" to { revoke(message) }
            items += "删除" to { confirmDelete(listOf(message)) }
            items += "多选" to { enterMultiSelect(message) }
        }
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.parseColor("#333333"))
            setPadding(8, 8, 8, 8)
        }
        // The popup is focusable, so it takes touches and closes on an outside tap or Back.
        val popup = PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        items.forEach { (label, action) ->
            row.addView(TextView(this).apply {
                text = label
                setTextColor(Color.WHITE)
                setPadding(20, 16, 20, 16)
                // The popup is dismissed before the action runs, so actions that open dialogs or
                // another menu start from a clean state.
                setOnClickListener {
                    popup.dismiss()
                    action()
                }
            })
        }
        messagePopupWindow = popup
        // Identity check: a late dismiss of an older popup must not clear the reference to a newer
        // one.
        popup.setOnDismissListener { if (messagePopupWindow === popup) messagePopupWindow = null }
        // The negative y offset (anchor height plus 120 px) places the bar above the message
        // instead of below it.
        popup.showAsDropDown(anchor, 0, -anchor.height - 120, Gravity.START)
    }

    private fun copyText(text: String) {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", text))
        ToastUtils.showToast(this, "已复制")
    }

    private fun translate(message: Message) {
        val text = summaryOf(message)
        // Any CJK Unified Ideograph (U+4E00 to U+9FFF) sends the text to English, anything else to
        // Chinese: "你好 hi" goes to en and "hello" to zh.
        val target = if (text.any { it.code in 0x4E00..0x9FFF }) "en" else "zh"
        lifecycleScope.launch { translateMessageTask(text, target, message, this@ChatActivity) }
    }

    private fun readAloud(text: String) {
        lifecycleScope.launch {
            val (ok, error, data) = generateSpeech(text)
            // The audio URL is taken from whichever of the three response fields is set first. A
            // failed call, no data or no URL ends with a toast.
            val url = data?.audioUrl ?: data?.audioUrlSnake ?: data?.url
            if (!ok || data == null || url.isNullOrBlank()) {
                ToastUtils.showToast(this@ChatActivity, "朗读失败: $error")
                return@launch
            }
            // Duration in ms: durationMs, else duration, else durationSeconds times 1000, else 0.
            val durationMs = data.durationMs ?: data.duration ?: ((data.durationSeconds ?: 0L) * 1000L)
            // The key "tts_" plus the URL identifies this clip to the player, so pressing again on
            // the same text toggles play and pause.
            AudioPlayerManager.getInstance().playOrPause(this@ChatActivity, "tts_$url", url, durationMs)
        }
    }

    private fun audioToText(message: Message) {
        val url = message.soundElem?.sourceUrl
        if (url.isNullOrBlank()) {
            ToastUtils.showToast(this, "语音地址无效")
            return
        }
        val cid = conversationId
        val id = message.clientMsgID
        // Only received voice messages with a conversation ID and a clientMsgID get the played
        // flag in their local ex before transcription starts.
        if (!cid.isNullOrBlank() && !id.isNullOrBlank() && message.sendID != currentUserID) {
            OpenIMInitializer.setMessageLocalEx(AudioToTextStartReadCallback(), cid, id, "{\"playVoiceState\":true}")
        }
        lifecycleScope.launch { audioToTextMessageBody(url, message) }
    }

    private fun addFavorite(message: Message) {
        // The whole message is serialised to JSON as the favourite payload. Server code 10000
        // counts as success; otherwise the toast shows the server message or the HTTP code.
        RetrofitClient.api.addFavoriteMessage(FavoriteMessageReq(Gson().toJson(message)))
            .enqueue(object : Callback<com.example.dkchat.network.BaseResponse<com.example.dkchat.network.FavoriteMessageData>> {
                override fun onResponse(
                    call: Call<com.example.dkchat.network.BaseResponse<com.example.dkchat.network.FavoriteMessageData>>,
                    response: Response<com.example.dkchat.network.BaseResponse<com.example.dkchat.network.FavoriteMessageData>>
                ) {
                    val body = response.body()
                    ToastUtils.showToast(this@ChatActivity, if (body?.code == 10000) "收藏成功" else "收藏失败: ${body?.msg ?: response.code()}")
                }

                override fun onFailure(call: Call<com.example.dkchat.network.BaseResponse<com.example.dkchat.network.FavoriteMessageData>>, t: Throwable) {
                    ToastUtils.showToast(this@ChatActivity, "收藏失败: ${t.message}")
                }
            })
    }

    // ---- revoke ----

    private fun revoke(message: Message) {
        // Without a conversation ID or a clientMsgID there is nothing to revoke, and no request is
        // made.
        val cid = conversationId ?: return
        val id = message.clientMsgID ?: return
        OpenIMClient.getInstance().messageManager.revokeMessage(object : OnBase<String> {
            override fun onError(code: Int, error: String?) {
                ToastUtils.showToast(this@ChatActivity, "撤回失败: $error")
            }

            override fun onSuccess(data: String?) {
                // Only text-like messages keep their original content, which decides whether the
                // notice offers re-editing.
                val text = when (message.contentType) {
                    101 -> message.textElem?.content
                    106 -> message.atTextElem?.text
                    114 -> message.quoteElem?.text
                    else -> null
                }
                // Builds the revoke detail locally for your own revoke: you are the revoker, and
                // it is marked as not an admin revoke.
                val detail = JSONObject()
                    .put("revokerID", currentUserID)
                    .put("revokerNickname", message.senderNickname ?: "")
                    .put("clientMsgID", id)
                    .put("revokeTime", System.currentTimeMillis())
                    .put("sourceMessageSendID", message.sendID)
                    .put("isAdminRevoke", false)
                    .put("canReEdit", !text.isNullOrBlank())
                    .put("originalContent", text ?: "")
                // The row shatters first, and the notice is swapped in under the animation.
                shatterThenReplace(id) { replaceWithRevokeNotice(id, detail.toString()) }
            }
        }, cid, id)
    }

    fun handleRevokedMessage(info: RevokedInfo) = runOnUiThread {
        val id = info.clientMsgID ?: return@runOnUiThread
        // The SDK info is converted to JSON and tagged as an admin revoke whenever the revoker is
        // not the original sender.
        val detail = JSONObject(Gson().toJson(info)).put("isAdminRevoke", info.revokerID != info.sourceMessageSendID)
        // A quote that points at the revoked message is dropped, so it cannot be sent afterwards.
        if (quoteMessage?.clientMsgID == id) cancelQuote()
        replaceWithRevokeNotice(id, detail.toString())
    }

    private fun replaceWithRevokeNotice(id: String, detail: String) {
        val position = findMessagePosition(id)
        // Messages not in the loaded list are left alone.
        if (position < 0) return
        val old = messageAdapter.messages[position]
        // Identity, timing and sender fields are copied, so the row keeps its place and its
        // sorting. Only the content becomes a notification of type 2101 carrying the revoke
        // detail.
        messageAdapter.messages[position] = Message().apply {
            clientMsgID = old.clientMsgID; serverMsgID = old.serverMsgID; seq = old.seq
            createTime = old.createTime; sendTime = old.sendTime; status = 2
            sendID = old.sendID; recvID = old.recvID; groupID = old.groupID; sessionType = old.sessionType
            senderNickname = old.senderNickname; senderFaceUrl = old.senderFaceUrl
            contentType = 2101
            notificationElem = NotificationElem().apply { this.detail = detail }
        }
        // Cached translations and transcripts for the revoked message are discarded.
        translationInlineResults.remove(id)
        audioTextResults.remove(id)
        messageAdapter.notifyItemChanged(position)
    }

    /** Breaks the row of [id] into pieces over the list, then runs [then]. */
    private fun shatterThenReplace(id: String, then: () -> Unit) {
        val position = findMessagePosition(id)
        // Needs the row's view on screen. If the row is off screen, not found or has zero size,
        // the replacement runs at once without animation.
        val row = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
        if (row == null || row.width == 0 || row.height == 0) {
            then()
            return
        }
        // Snapshots the row as it looks now, before the replacement changes it.
        val bitmap = Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888)
        row.draw(Canvas(bitmap))
        val root = binding.rootLayout
        // The overlay fills the root layout. The pieces start at the row's left edge and at its
        // top plus the list's top offset inside the root.
        val overlay = MessageShatterOverlayView(this, bitmap, row.left.toFloat(), row.top.toFloat() + recyclerView.top)
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The real row is replaced before the animation starts, so the notice is already in place
        // under the flying pieces.
        then()
        // When the animation ends, RemoveOverlayAction takes the overlay out of the root.
        overlay.start(RemoveOverlayAction(root, overlay))
    }

    /**
     * Draws a row snapshot as a grid of pieces that drift apart and fade.
     */
    class MessageShatterOverlayView(context: Context, private val bitmap: Bitmap, private val left0: Float, private val top0: Float) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * 24 pieces in 6 columns and 4 rows. Each has a random horizontal drift in [-1, 1) and a
         * downward drift in [0.5, 2).
         */
        private val pieces = (0 until 24).map { Piece(it % 6, it / 6, Random.nextFloat() * 2 - 1, Random.nextFloat() * 1.5f + 0.5f) }
        /**
         * Animation fraction from 0 to 1; onDraw scales the offsets and the fade by it.
         */
        private var progress = 0f

        private class Piece(val col: Int, val row: Int, val dx: Float, val dy: Float)

        fun start(onEnd: () -> Unit) {
            /**
             * 500 ms run. Each frame stores the fraction and redraws. At the end the callback runs
             * and the bitmap is recycled, which is why onDraw checks isRecycled first.
             */
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 500
                addUpdateListener { progress = it.animatedValue as Float; invalidate() }
                addListener(object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        onEnd()
                        bitmap.recycle()
                    }
                })
                start()
            }
        }

        override fun onDraw(canvas: Canvas) {
            if (bitmap.isRecycled) return
            // Pieces are bitmap.width / 6 by bitmap.height / 4 in integer pixels, with the height
            // at least 1.
            val w = bitmap.width / 6
            val h = max(1, bitmap.height / 4)
            paint.alpha = ((1 - progress) * 255).toInt()
            for (p in pieces) {
                val src = android.graphics.Rect(p.col * w, p.row * h, (p.col + 1) * w, (p.row + 1) * h)
                // Example: for a 600×200 row at progress 0.5, piece (col 2, row 1) with dx 0.4 and
                // dy 1 is drawn at x = left0 + 200 + 40 and y = top0 + 50 + 100, at alpha 127.
                val x = left0 + p.col * w + p.dx * progress * w * 2
                val y = top0 + p.row * h + p.dy * progress * h * 4
                canvas.drawBitmap(bitmap, src, android.graphics.RectF(x, y, x + w, y + h), paint)
            }
        }
    }

    // ---- delete, multi-select ----

    private fun confirmDelete(list: List<Message>) {
        AlertDialog.Builder(this)
            .setTitle("删除消息")
            .setMessage(if (list.size == 1) "确定删除这条消息？" else "确定删除选中的 ${list.size} 条消息？")
            .setPositiveButton("删除") { _, _ -> deleteMessages(list) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun deleteMessages(list: List<Message>) {
        val cid = conversationId ?: return
        val total = list.size
        // The dialog cannot be cancelled, so it stays until handleBatchDeleteComplete dismisses
        // it.
        val progressDialog = AlertDialog.Builder(this).setTitle("删除消息").setMessage("删除进度: 0/$total").setCancelable(false).show()
        // Shared counters and the shared set go to each callback, which may complete on other
        // threads; the completed count is compared with total to detect the end.
        val success = java.util.concurrent.atomic.AtomicInteger()
        val failure = java.util.concurrent.atomic.AtomicInteger()
        val completed = java.util.concurrent.atomic.AtomicInteger()
        val deleted = mutableSetOf<String>()
        val manager = OpenIMClient.getInstance().messageManager
        list.forEach { m ->
            val id = m.clientMsgID ?: ""
            // Only sent messages (status 2) are deleted through the SDK. Others go straight to the
            // local-success path with a null result.
            if (m.status == 2) {
                manager.deleteMessage(MessageDeleteCallback(success, completed, id, deleted, this, progressDialog, total, failure), cid, id)
            } else {
                // 发送中或失败的消息只在本页存在，按本地删除成功处理
                LocalMessageDeleteCallback(success, completed, id, deleted, this, progressDialog, total, failure).onSuccess(null)
            }
        }
    }

    fun handleBatchDeleteComplete(progressDialog: AlertDialog, successCount: Int, failureCount: Int, totalCount: Int, deletedIds: MutableSet<String>) {
        progressDialog.dismiss()
        // The deleted IDs are copied under the same lock the callbacks use, then removed from the
        // list, the keys and both caches.
        val ids = synchronized(deletedIds) { deletedIds.toSet() }
        messageAdapter.messages.removeAll { it.clientMsgID in ids }
        loadedMsgKeys.removeAll(ids)
        ids.forEach { translationInlineResults.remove(it); audioTextResults.remove(it) }
        // Leaves multi-select mode. The toast reports full success, or the split between succeeded
        // and failed deletions.
        messageAdapter.multiSelectMode = false
        binding.btnSelectToHere.visibility = View.GONE
        ToastUtils.showToast(this, if (failureCount == 0) "已删除 $successCount 条消息" else "删除完成：成功 $successCount 条，失败 $failureCount 条（共 $totalCount 条）")
    }

    private var selectAnchorId: String? = null

    private fun enterMultiSelect(message: Message) {
        // The long-pressed message is the anchor for selectToHere, and it starts out selected.
        selectAnchorId = message.clientMsgID
        messageAdapter.multiSelectMode = true
        message.clientMsgID?.let { messageAdapter.selectedIds.add(it) }
        binding.btnSelectToHere.visibility = View.VISIBLE
        messageAdapter.notifyDataSetChanged()
    }

    /** Selects every selectable message from the first selected one down to the newest. */
    private fun selectToHere() {
        // A missing anchor gives -1, which is coerced to 0, so the selection then starts at the
        // oldest loaded row.
        val from = findMessagePosition(selectAnchorId ?: "").coerceAtLeast(0)
        // Selects from the anchor to the newest row, keeping only sent messages with content types
        // below 1000. With the anchor at index 10 of 30 rows, rows 10 to 29 are considered.
        messageAdapter.messages.drop(from).filter { it.status == 2 && it.contentType < 1000 }.forEach { m ->
            m.clientMsgID?.let { messageAdapter.selectedIds.add(it) }
        }
        messageAdapter.notifyDataSetChanged()
    }

    private fun exitMultiSelect() {
        messageAdapter.multiSelectMode = false
        binding.btnSelectToHere.visibility = View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first leaves multi-select, then closes the emoji panel, and only then closes the
        // screen.
        if (messageAdapter.multiSelectMode) exitMultiSelect()
        else if (binding.emojiPanel.root.visibility == View.VISIBLE) binding.emojiPanel.root.visibility = View.GONE
        else super.onBackPressed()
    }

    private fun forwardMessages(list: List<Message>) {
        // The list is handed over through ForwardMessageListHolder under a key rather than as
        // intent extras.
        val key = ForwardMessageListHolder.put(list)
        startActivityForResult(
            Intent(this, ForwardMessageActivity::class.java)
                .putExtra("forward_multi_holder_id", key)
                .putExtra("current_conversation_id", conversationId),
            REQUEST_FORWARD
        )
        exitMultiSelect()
    }

    // ---- media, files, reader ----

    fun openMediaViewer(message: Message) {
        // Builds the viewer's gallery from every loaded picture and video, in list order, so the
        // user can swipe between them.
        val media = messageAdapter.messages.filter { it.contentType == 102 || it.contentType == 104 }
        val items = media.mapNotNull { m ->
            val isVideo = m.contentType == 104
            // Video: remote URL, else local path. Picture: source URL, else big picture URL, else
            // local path. Items without any URL are skipped.
            val url = if (isVideo) m.videoElem?.videoUrl?.takeIf { it.isNotEmpty() } ?: m.videoElem?.videoPath
            else m.pictureElem?.sourcePicture?.url?.takeIf { it.isNotBlank() } ?: m.pictureElem?.bigPicture?.url?.takeIf { it.isNotBlank() } ?: m.pictureElem?.sourcePath
            if (url.isNullOrBlank()) return@mapNotNull null
            // Messages without a clientMsgID get a timestamp ID, which no tapped message will
            // match.
            MediaItem(
                m.clientMsgID ?: System.currentTimeMillis().toString(),
                if (isVideo) MediaType.VIDEO else MediaType.IMAGE,
                url,
                if (isVideo) m.videoElem?.snapshotUrl else m.pictureElem?.snapshotPicture?.url,
                m.senderNickname,
                null,
                m.sendTime,
                m.senderNickname,
                m.sendID,
                m.pictureElem?.sourcePicture?.width ?: 0,
                m.pictureElem?.sourcePicture?.height ?: 0
            )
        }
        // If the tapped message is not in the gallery, the viewer opens at index 0. An empty
        // gallery opens nothing.
        val index = items.indexOfFirst { it.id == message.clientMsgID }.coerceAtLeast(0)
        if (items.isNotEmpty()) MediaViewerActivity.start(this, items, index)
    }

    fun handleMediaDownload(message: Message) = messageAdapter.downloadMedia(message)

    fun handleFileDownload(message: Message) {
        // The holder is null when the row is off screen or the ID is not found; downloadFile
        // receives it either way.
        val holder = recyclerView.findViewHolderForAdapterPosition(findMessagePosition(message.clientMsgID ?: "")) as? MessageAdapter.MessageViewHolder
        messageAdapter.downloadFile(message, holder)
    }

    /** Copies a picture (URL or local path) into the cache for the editor; runs off the main thread. */
    fun copyImageToTempForPreview(path: String): String? = try {
        // A new cache file is made per call, named by the current millisecond.
        val out = File(cacheDir, "edit_preview_${System.currentTimeMillis()}.jpg")
        when {
            path.startsWith("http://") || path.startsWith("https://") -> URL(path).openStream().use { input -> out.outputStream().use { input.copyTo(it) } }
            path.startsWith("content://") -> contentResolver.openInputStream(Uri.parse(path))!!.use { input -> out.outputStream().use { input.copyTo(it) } }
            else -> File(Uri.parse(path).path ?: path).copyTo(out, overwrite = true)
        }
        out.absolutePath
    } catch (e: Exception) {
        FileLogger.e("ChatActivity", "复制图片失败: ${e.message}")
        null
    }

    private fun readerIntent() = Intent(this, TextReaderActivity::class.java)

    fun openTextReader(text: String, title: String, message: Message) {
        // Opened for REQUEST_LOCATE, so the reader can return a message ID that is then located in
        // this list.
        startActivityForResult(
            readerIntent()
                .putExtra("extra_text", text)
                .putExtra("extra_title", title)
                .putExtra("extra_message_id", message.clientMsgID)
                .putExtra("extra_conversation_id", conversationId),
            REQUEST_LOCATE
        )
    }

    fun openMerger(message: Message) {
        val list = message.mergeElem?.multiMessage.orEmpty()
        // The inner messages are cached under the merged message's ID and also handed over through
        // the holder key.
        message.clientMsgID?.let { MergerMessageSource.cache(it, list) }
        startActivityForResult(
            readerIntent()
                .putExtra("extra_is_merger", true)
                .putExtra("extra_merge_list_id", ForwardMessageListHolder.put(list))
                .putExtra("extra_text", message.mergeElem?.abstractList.orEmpty().joinToString("\n"))
                .putExtra("extra_title", message.mergeElem?.title ?: "聊天记录")
                .putExtra("extra_message_id", message.clientMsgID)
                .putExtra("extra_conversation_id", conversationId),
            REQUEST_LOCATE
        )
    }

    fun openCard(message: Message) {
        val card = message.cardElem ?: return
        // Plain start: a card view returns no result to this screen.
        startActivity(
            readerIntent()
                .putExtra("extra_card_user_id", card.userID)
                .putExtra("extra_card_nickname", card.nickname)
                .putExtra("extra_card_avatar_url", card.faceURL)
                .putExtra("extra_message_id", message.clientMsgID)
        )
    }

    // ---- more panel: gallery, camera, file, calls ----

    private fun setupMorePanel() {
        // The more panel is the gallery button's parent. The more button hides the keyboard and
        // the emoji panel, then toggles it.
        val panel = binding.buttonGallery.parent as View
        panel.visibility = View.GONE
        binding.buttonMore.setOnClickListener {
            hideKeyboard()
            binding.emojiPanel.root.visibility = View.GONE
            panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        binding.buttonGallery.setOnClickListener {
            PermissionPurposeDialog.showIfNeeded(this, PermissionPurposeDialog.PermissionType.MEDIA, "chat_media") { pickFromGallery() }
        }
        binding.buttonPhoto.setOnClickListener { showCameraSheet() }
        binding.buttonFile.setOnClickListener {
            PermissionPurposeDialog.showIfNeeded(this, PermissionPurposeDialog.PermissionType.STORAGE, "chat_file") {
                // The document picker accepts any type; the chosen URI arrives through
                // REQUEST_FILE.
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_FILE)
            }
        }
        binding.buttonLocation.visibility = View.GONE
        binding.buttonCall.setOnClickListener { showCallTypeSheet() }
        binding.layoutVideoCall.setOnClickListener { startCall("video") }
    }

    private fun pickFromGallery() {
        PictureSelector.create(this)
            .openSystemGallery(SelectMimeType.ofAll())
            .setCompressEngine(ImageCompressEngine())
            .forSystemResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    result.forEach { media ->
                        val path = media.compressPath?.takeIf { media.isCompressed } ?: media.realPath ?: media.availablePath ?: return@forEach
                        // Each picked item is sent separately, as a video if its MIME type starts
                        // with "video" and as a picture otherwise.
                        if (media.mimeType?.startsWith("video") == true) sendVideo(path) else sendImage(path)
                    }
                }

                override fun onCancel() {}
            })
    }

    private fun showCameraSheet() {
        val sheet = BottomSheetDialog(this)
        val sheetBinding = BottomSheetCameraTypeBinding.inflate(layoutInflater)
        sheet.setContentView(sheetBinding.root)
        // Both sheet options open the same camera screen; it returns the type of what was
        // captured.
        val open = {
            sheet.dismiss()
            PermissionPurposeDialog.showIfNeeded(this, PermissionPurposeDialog.PermissionType.CAMERA, "chat_camera") {
                // Needs both the camera and the microphone. Missing permissions are requested
                // under REQUEST_CAMERA, and the grant handler then opens the camera.
                val missing = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                    .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
                if (missing.isEmpty()) startActivityForResult(Intent(this, CameraXCameraActivity::class.java), REQUEST_CAMERA)
                else ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_CAMERA)
            }
        }
        sheetBinding.layoutTakePhoto.setOnClickListener { open() }
        sheetBinding.layoutTakeVideo.setOnClickListener { open() }
        sheetBinding.btnCancel.setOnClickListener { sheet.dismiss() }
        sheet.show()
    }

    /** Shows the picture at once; ImageMessageSender then creates, sends and re-keys it. */
    fun sendImage(path: String) {
        val temp = Message().apply {
            // The temp ID is "temp_" plus the current millisecond plus a random number from 0 to
            // 999, so quick successive picks rarely clash.
            clientMsgID = "temp_${System.currentTimeMillis()}_${Random.nextInt(1000)}"
            contentType = 102
            sendID = currentUserID
            sessionType = conversationType
            createTime = System.currentTimeMillis()
            sendTime = createTime
            // Status 1 and no seq mark this row as local only. loadHistory's anchor skips it, and
            // the sender later replaces it by ID.
            status = 1
            pictureElem = PictureElem().apply { sourcePath = path; sourcePicture = PictureInfo().apply { url = Uri.fromFile(File(path)).toString() } }
        }
        addNewMessage(temp)
        messageAdapter.setLocalMediaPath(temp.clientMsgID, path)
        scrollToBottom(false)
        // Runs on the IO dispatcher. The path sits in an ObjectRef, so the sender can replace it.
        lifecycleScope.launch(Dispatchers.IO) { ImageMessageSender(this@ChatActivity, temp, Ref.ObjectRef<String>().apply { element = path }).send() }
    }

    fun sendVideo(path: String) {
        lifecycleScope.launch {
            try {
                // Duration, MIME type and thumbnail are read one after another, before the local
                // message is built and shown.
                val duration = fetchVideoDuration(this@ChatActivity, path)
                val mime = fetchVideoMimeType(this@ChatActivity, path)
                val thumbnail = generateVideoThumbnailForMessage(this@ChatActivity, path)
                val ref = Ref.ObjectRef<Message?>()
                createLocalVideoMessage(ref, path, mime, duration, thumbnail, this@ChatActivity)
                scrollToBottom(false)
                sendVideoMessageInBackground(ref, path, mime, duration, thumbnail, this@ChatActivity)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportVideoProcessingFailure(e, this@ChatActivity)
            }
        }
    }

    private fun sendFile(uri: Uri) {
        lifecycleScope.launch {
            val copied = withContext(Dispatchers.IO) {
                try {
                    // File name: the provider's DISPLAY_NAME, else the URI's last path segment,
                    // else "file_" plus the millisecond.
                    val name = contentResolver.query(uri, null, null, null, null)?.use { c ->
                        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (c.moveToFirst() && i >= 0) c.getString(i) else null
                    } ?: uri.lastPathSegment ?: "file_${System.currentTimeMillis()}"
                    val dir = File(cacheDir, "send_files").apply { mkdirs() }
                    // Only the part after the last '/' is kept, so the copy always lands directly
                    // in send_files. A file with the same name there is overwritten.
                    val out = File(dir, name.substringAfterLast('/'))
                    // A null input stream makes the whole copy null, which shows the read-failure
                    // toast.
                    contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } } ?: return@withContext null
                    out
                } catch (e: Exception) {
                    FileLogger.e("ChatActivity", "读取文件失败: ${e.message}")
                    null
                }
            }
            if (copied == null) {
                showReadFileFailedToast()
                return@launch
            }
            try {
                // Runs back on the main thread after the copy. A null message or any exception
                // ends with its own toast.
                val message = OpenIMClient.getInstance().messageManager.createFileMessageFromFullPath(copied.absolutePath, copied.name)
                if (message == null) {
                    showCreateFileFailedToast()
                    return@launch
                }
                addNewMessage(message)
                scrollToBottom(false)
                val (recvUid, recvGid) = receivers()
                // Unlike send(), missing receivers are passed as empty strings here.
                sendPickedFileMessage(message, recvUid ?: "", recvGid ?: "")
            } catch (e: Exception) {
                showFileProcessFailedToast(e)
            }
        }
    }

    private fun showCallTypeSheet() {
        val sheet = BottomSheetDialog(this)
        val sheetBinding = BottomSheetCallTypeBinding.inflate(layoutInflater)
        sheet.setContentView(sheetBinding.root)
        sheetBinding.optionAudioCall.setOnClickListener { sheet.dismiss(); startCall("audio") }
        sheetBinding.layoutVideoCall.setOnClickListener { sheet.dismiss(); startCall("video") }
        sheetBinding.btnCancel.setOnClickListener { sheet.dismiss() }
        // Quota is fetched after the sheet has been built. A null body, null data or an error
        // leaves the quota line hidden.
        lifecycleScope.launch {
            try {
                val version = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
                val quota = RetrofitClient.api.getCallQuota(version).body()?.data ?: return@launch
                sheetBinding.tvQuotaInfo.visibility = View.VISIBLE
                sheetBinding.tvQuotaInfo.text = if (quota.canCallToday) "今日剩余 ${quota.todayRemainingCounts} 次，${quota.todayRemainingMinutes} 分钟" else "今日通话额度已用完"
            } catch (e: Exception) {
                FileLogger.e("ChatActivity", "获取通话额度失败: ${e.message}")
            }
        }
        sheet.show()
    }

    private fun startCall(callType: String) {
        PermissionPurposeDialog.showIfNeeded(this, PermissionPurposeDialog.PermissionType.MICROPHONE, null) {
            // Single chats call the peer directly through CallPerformer. Groups fetch the member
            // list first.
            if (conversationType == 1) {
                peerUserId?.let { CallPerformer(callType, this, it).invoke() }
                return@showIfNeeded
            }
            val gid = groupID ?: return@showIfNeeded
            OpenIMInitializer.getGroupMembers(object : OnBase<List<GroupMembersInfo>> {
                override fun onError(code: Int, error: String?) {
                    ToastUtils.showToast(this@ChatActivity, "获取群成员失败: $error")
                }

                override fun onSuccess(data: List<GroupMembersInfo>) {
                    // The caller is removed from the invitee list. A group with nobody else ends
                    // with a toast.
                    val ids = data.mapNotNull { it.userID }.filter { it != currentUserID }
                    if (ids.isEmpty()) {
                        ToastUtils.showToast(this@ChatActivity, "群内没有其他成员")
                        return
                    }
                    val mediaType = if (callType == "video") TUICallDefine.MediaType.Video else TUICallDefine.MediaType.Audio
                    // Call type and group are recorded in CallReportingManager before the call kit
                    // is started.
                    CallReportingManager.setCallType(mediaType)
                    CallReportingManager.setGroupId(gid)
                    TUICallKit.createInstance(this@ChatActivity).calls(ids, mediaType, TUICallDefine.CallParams(), MultiCallCallback(this@ChatActivity, callType))
                }
            }, gid)
        }
    }

    fun performCallBack(peerUserId: String, dialType: String) = CallPerformer(dialType, this, peerUserId).invoke()

    // ---- voice ----

    private fun setupVoiceRecording() {
        // Recording state lives in Refs, so the starter, the countdown timer and the companion
        // routines can read and change the same values.
        val isAgreed = Ref.BooleanRef()
        val isRecordingAudio = Ref.BooleanRef()
        val audioOutputPath = Ref.ObjectRef<String?>()
        val mediaRecorder = Ref.ObjectRef<MediaRecorder?>()
        val amplitudeHandler = Ref.ObjectRef<Handler?>()
        val amplitudeRunnable = Ref.ObjectRef<Runnable?>()
        val cancelIsHighlighted = Ref.BooleanRef()
        val cancelPaddingAnimator = Ref.ObjectRef<ValueAnimator?>()
        val cancelDefaultPaddingH = binding.btnCancelSend.paddingLeft
        // The cancel button's expanded padding is double the default plus 24 px; a default of 16
        // gives 56.
        val cancelExpandedPaddingH = cancelDefaultPaddingH * 2 + 24
        var timer: RecordCountdownTimer? = null
        binding.buttonMicrophone.setOnClickListener {
            // Switches between voice mode (the hold button) and text mode, hiding the keyboard
            // when entering voice mode.
            val toVoice = binding.buttonHoldToTalk.visibility != View.VISIBLE
            binding.buttonHoldToTalk.visibility = if (toVoice) View.VISIBLE else View.GONE
            binding.editTextMessage.visibility = if (toVoice) View.GONE else View.VISIBLE
            if (toVoice) hideKeyboard()
        }
        binding.buttonHoldToTalk.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    PermissionPurposeDialog.showIfNeeded(this, PermissionPurposeDialog.PermissionType.MICROPHONE, "voice_msg",
                        AudioCaptureStarter(isAgreed, this, isRecordingAudio, audioOutputPath, mediaRecorder, binding.recordStatusIcon, amplitudeHandler, amplitudeRunnable))
                    // The overlay and countdown start only if recording is already running when
                    // showIfNeeded returns.
                    if (isRecordingAudio.element) {
                        cancelIsHighlighted.element = false
                        binding.recordOverlay.visibility = View.VISIBLE
                        binding.recordStatusText.text = "松开发送，上滑取消"
                        timer = RecordCountdownTimer(binding.recordCountdownText, binding.btnReleaseToSend, audioOutputPath, this, binding.recordStatusText,
                            isRecordingAudio, amplitudeHandler, amplitudeRunnable, mediaRecorder, binding.recordOverlay, binding.recordStatusContainer,
                            cancelIsHighlighted, binding.btnCancelSend, cancelExpandedPaddingH, cancelDefaultPaddingH, cancelPaddingAnimator).also { it.start() }
                    }
                }
                MotionEvent.ACTION_MOVE -> if (isRecordingAudio.element) {
                    val location = IntArray(2).also { binding.recordOverlayCancelArea.getLocationOnScreen(it) }
                    // The finger counts as over the cancel area while its screen Y is above that
                    // area's bottom edge.
                    val over = event.rawY < location[1] + binding.recordOverlayCancelArea.height
                    // Reacts only when the state flips, cancelling any running padding animation
                    // before a new 150 ms one starts.
                    if (over != cancelIsHighlighted.element) {
                        cancelIsHighlighted.element = over
                        binding.recordStatusText.text = if (over) "松开手指，取消发送" else "松开发送，上滑取消"
                        cancelPaddingAnimator.element?.cancel()
                        cancelPaddingAnimator.element = ValueAnimator.ofInt(
                            binding.btnCancelSend.paddingLeft, if (over) cancelExpandedPaddingH else cancelDefaultPaddingH
                        ).apply {
                            duration = 150
                            addUpdateListener {
                                val p = it.animatedValue as Int
                                binding.btnCancelSend.setPadding(p, binding.btnCancelSend.paddingTop, p, binding.btnCancelSend.paddingBottom)
                            }
                            start()
                        }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isRecordingAudio.element) {
                    timer?.cancel()
                    // A system ACTION_CANCEL is treated like sliding onto the cancel area.
                    val cancel = cancelIsHighlighted.element || event.actionMasked == MotionEvent.ACTION_CANCEL
                    // Deleting the file and clearing the path makes autoFinishRecordingAndSend
                    // return before sending, without the "too short" toast.
                    if (cancel) audioOutputPath.element?.let { File(it).delete() }
                    if (cancel) audioOutputPath.element = null
                    autoFinishRecordingAndSend(audioOutputPath, this, binding.recordStatusText, binding.recordCountdownText, isRecordingAudio, amplitudeHandler,
                        amplitudeRunnable, mediaRecorder, binding.recordOverlay, binding.btnReleaseToSend, binding.recordStatusContainer, cancelIsHighlighted,
                        binding.btnCancelSend, cancelExpandedPaddingH, cancelDefaultPaddingH, cancelPaddingAnimator)
                    v.performClick()
                }
            }
            // Every touch event is consumed, so the button does not run its own pressed or click
            // handling apart from the explicit performClick.
            true
        }
    }

    fun sendAudioMessage(path: String, durationSec: Long) {
        // The duration is in whole seconds. The message is shown immediately and then sent with a
        // callback that knows it.
        val message = OpenIMClient.getInstance().messageManager.createSoundMessageFromFullPath(path, durationSec)
        addNewMessage(message)
        scrollToBottom(false)
        val (recvUid, recvGid) = receivers()
        OpenIMInitializer.sendMessage(message, recvUid, recvGid, AudioMessageSendCallback(this, message))
    }

    // ---- emoji panel ----

    private fun setupEmojiPanel() {
        val panel = binding.emojiPanel
        panel.emojiViewPager.adapter = EmojiPagerAdapter(this) { emoji ->
            val edit = binding.editTextMessage
            // The emoji goes in at the cursor position, or at 0 if there is no selection.
            val at = edit.selectionStart.coerceAtLeast(0)
            edit.text.insert(at, emoji)
        }
        customEmojiAdapter = CustomEmojiAdapter(customEmojis, { sendCustomEmoji(it) }, { showAddEmojiSheet() }, { showEmojiOperations(it) })
        // Custom emoji are shown in a four-column grid.
        panel.customEmojiRecyclerView.layoutManager = GridLayoutManager(this, 4)
        panel.customEmojiRecyclerView.adapter = customEmojiAdapter
        fun selectTab(custom: Boolean) {
            panel.emojiViewPager.visibility = if (custom) View.GONE else View.VISIBLE
            panel.customEmojiRecyclerView.visibility = if (custom) View.VISIBLE else View.GONE
            // The indicator jumps to the custom tab's left edge. Choosing the custom tab reloads
            // the list every time.
            panel.tabIndicator.translationX = if (custom) panel.tabCustomEmoji.left.toFloat() else 0f
            panel.tabBasicEmoji.isSelected = !custom
            panel.tabCustomEmoji.isSelected = custom
            if (custom) loadCustomEmojis()
        }
        panel.tabBasicEmoji.setOnClickListener { selectTab(false) }
        panel.tabCustomEmoji.setOnClickListener { selectTab(true) }
        binding.buttonEmoji.setOnClickListener {
            hideKeyboard()
            (binding.buttonGallery.parent as View).visibility = View.GONE
            panel.root.visibility = if (panel.root.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    fun loadCustomEmojis() {
        lifecycleScope.launch {
            try {
                val response = fetchCustomEmojiResponse()
                val body = response.body()
                // Needs both HTTP success and server code 10000. The list is ordered by
                // EmojiBySortDescending, then replaces both the local copy and the adapter's data.
                if (response.isSuccessful && body?.code == 10000) {
                    val list = body.data?.emojis.orEmpty().sortedWith(EmojiBySortDescending())
                    customEmojis.clear()
                    customEmojis.addAll(list)
                    customEmojiAdapter.updateEmojis(list)
                } else {
                    ToastUtils.showToast(this@ChatActivity, "加载表情失败: ${body?.msg ?: response.code()}")
                }
            } catch (e: Exception) {
                FileLogger.e("ChatActivity", "加载自定义表情失败: ${e.message}")
            }
        }
    }

    private fun sendCustomEmoji(emoji: CustomEmoji) {
        // Sent as a face message with index -1 and the emoji's URL, using the same callback as
        // text messages.
        send(OpenIMClient.getInstance().messageManager.createFaceMessage(-1, emoji.url), TextMessageSendCallback(this))
    }

    private fun showAddEmojiSheet() {
        val sheet = BottomSheetDialog(this)
        val options = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 16, 0, 16) }
        val sheetRef = sheet
        listOf<Pair<String, () -> Unit>>(
            "从相册添加" to AddEmojiPermissionAction(this, sheetRef),
            "搜索表情" to { sheet.dismiss(); startActivity(Intent(this, EmojiSearchActivity::class.java)) },
            "取消" to { sheet.dismiss() }
        ).forEach { (label, action) ->
            options.addView(TextView(this).apply {
                text = label
                gravity = Gravity.CENTER
                setPadding(0, 32, 0, 32)
                setOnClickListener { action() }
            })
        }
        sheet.setContentView(options)
        sheet.show()
    }

    private fun progressDialog(text: String): AlertDialog = AlertDialog.Builder(this).setMessage(text).setCancelable(false).show()

    private fun showEmojiOperations(emoji: CustomEmoji) {
        AlertDialog.Builder(this)
            .setTitle("表情操作")
            .setItems(arrayOf("置顶", "删除")) { _, which ->
                val dialog = progressDialog(if (which == 0) "正在置顶..." else "正在删除...")
                lifecycleScope.launch {
                    if (which == 0) topCustomEmojiTask(emoji, dialog, this@ChatActivity) else removeCustomEmoji(emoji, dialog, this@ChatActivity)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun addStickerToMine(message: Message) {
        // Backticks are stripped from the face data and it is trimmed. A blank result adds
        // nothing.
        val url = message.faceElem?.data?.replace("`", "")?.trim()
        if (url.isNullOrBlank()) return
        val dialog = progressDialog("正在添加...")
        lifecycleScope.launch { addEmojiToMyEmojisBody(url, dialog) }
    }

    private fun uploadEmojiFile(path: String, name: String?) {
        // 相册给的是 content:// 地址（旧系统为文件路径），经 ContentResolver 读取
        val uri = Uri.parse(path).takeIf { it.scheme != null } ?: Uri.fromFile(File(path))
        // Reads the whole file into memory. A read failure returns through the toast call, and no
        // dialog is shown.
        val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return showReadFileFailedToast()
        val part = MultipartBody.Part.createFormData("emoji", name ?: File(path).name, bytes.toRequestBody("image/*".toMediaTypeOrNull()))
        val dialog = progressDialog("正在上传表情...")
        lifecycleScope.launch { addCustomEmojiToServerBody(part, dialog) }
    }

    private fun hideKeyboard() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(binding.editTextMessage.windowToken, 0)
    }

    // ---- results, lifecycle ----

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Settings is handled before the result check. A non-OK result reaches onSettingsResult as
        // null data.
        if (requestCode == REQUEST_SETTINGS) return onSettingsResult(data.takeIf { resultCode == Activity.RESULT_OK })
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_FORWARD -> {
                val ok = data?.getIntExtra("result_success_count", 0) ?: 0
                val fail = data?.getIntExtra("result_fail_count", 0) ?: 0
                ToastUtils.showToast(this, if (fail == 0) "转发成功，共 $ok 条" else "成功 $ok，失败 $fail")
                // If the forward included this conversation, it is reloaded after 300 ms so the
                // copies appear.
                if (data?.getBooleanExtra("result_forwarded_to_current", false) == true) refreshCurrentConversation(false, 300L)
            }
            REQUEST_LOCATE -> data?.getStringExtra("extra_message_id")?.let { locateMessage(it) }
            REQUEST_CAMERA -> {
                val path = data?.getStringExtra(CameraXCameraActivity.EXTRA_RESULT_PATH) ?: return
                // Anything not marked "video" is sent as a picture.
                if (data.getStringExtra(CameraXCameraActivity.EXTRA_RESULT_TYPE) == "video") sendVideo(path) else sendImage(path)
            }
            REQUEST_FILE -> data?.data?.let { sendFile(it) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Counts as granted only if there is at least one result and every permission in it was
        // granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when {
            requestCode == REQUEST_CAMERA && granted -> startActivityForResult(Intent(this, CameraXCameraActivity::class.java), REQUEST_CAMERA)
            // Recording is not started automatically; the user has to press again.
            requestCode == REQUEST_RECORD_AUDIO && granted -> ToastUtils.showToast(this, "已获得录音权限，请重新按住说话")
            requestCode == REQUEST_EMOJI_STORAGE && granted -> pickEmojiImage()
            // Any denial under these three codes shows the same toast.
            !granted && requestCode in listOf(REQUEST_CAMERA, REQUEST_RECORD_AUDIO, REQUEST_EMOJI_STORAGE) -> ToastUtils.showToast(this, "未获得所需权限")
        }
    }

    private fun pickEmojiImage() {
        PictureSelector.create(this)
            .openSystemGallery(SelectMimeType.ofImage())
            .forSystemResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // Only the first picked image is uploaded; its path is resolved by
                    // uploadEmojiFile.
                    val media = result.firstOrNull() ?: return
                    media.path?.let { uploadEmojiFile(it, media.fileName) }
                }

                override fun onCancel() {}
            })
    }

    override fun onResume() {
        super.onResume()
        // Marks this conversation as the selected one while the screen is in front.
        ConversationEvents.lastSelectedConversationID = conversationId
        // 好友关系可能在别的页面期间变了（只有前台页面收到通知），回来时重查横幅
        peerUserId?.let { hideNonFriendBannerIfPeer(it) }
        // The preview result is read only when a send has completed, and any non-null type
        // triggers an immediate reload.
        if (ConversationEvents.consumePreviewSendCompleted()) {
            val (type, _) = ConversationEvents.consumePreviewResult()
            if (type != null) refreshCurrentConversation(false, 0L)
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback stops when the screen leaves the foreground.
        AudioPlayerManager.getInstance().stopCurrentAudio()
        // The draft and the ID are read now, on the main thread, before the coroutine hands them
        // to syncOnPause.
        val draft = binding.editTextMessage.text?.toString().orEmpty()
        val cid = conversationId
        lifecycleScope.launch { syncOnPause(cid, draft) }
    }

    override fun onDestroy() {
        // Clears every pending callback on the handler, including queued conversation refreshes,
        // and dismisses the popup so no window outlives the activity.
        announcementMarqueeHandler.removeCallbacksAndMessages(null)
        messagePopupWindow?.dismiss()
        super.onDestroy()
    }

    companion object {
        /**
         * Messages per history page, used for both older pages and refreshes.
         */
        private const val PAGE_SIZE = 20
        private const val MEMBER_PAGE_SIZE = 100
        private const val REQUEST_FORWARD = 1010
        private const val REQUEST_LOCATE = 1001
        private const val REQUEST_RECORD_AUDIO = 1014
        internal const val REQUEST_EMOJI_STORAGE = 1015
        private const val REQUEST_CAMERA = 1016
        private const val REQUEST_FILE = 1017
        private const val REQUEST_SETTINGS = 1018

        /**
         * Closes the sheet before opening the gallery.
         */
        fun launchEmojiPicker(activity: ChatActivity, sheet: BottomSheetDialog) {
            sheet.dismiss()
            activity.pickEmojiImage()
        }

        fun startAudioCaptureInternal(
            activity: ChatActivity,
            isRecordingAudio: Ref.BooleanRef,
            audioOutputPath: Ref.ObjectRef<String?>,
            mediaRecorder: Ref.ObjectRef<MediaRecorder?>,
            recordWaveform: WaveformView,
            amplitudeHandler: Ref.ObjectRef<Handler?>,
            amplitudeRunnable: Ref.ObjectRef<Runnable?>
        ) {
            try {
                // Each recording goes to cache/voice/voice_<millis>.m4a.
                val dir = File(activity.cacheDir, "voice").apply { mkdirs() }
                val path = File(dir, "voice_${System.currentTimeMillis()}.m4a").absolutePath
                @Suppress("DEPRECATION")
                val recorder = MediaRecorder().also { mediaRecorder.element = it }.apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setOutputFile(path)
                    // MediaRecorder needs source, format, encoder and output set before prepare,
                    // and prepare before start.
                    prepare()
                    start()
                }
                // The flags and the start time are set only after start succeeded, so a failure
                // leaves isRecordingAudio false.
                mediaRecorder.element = recorder
                audioOutputPath.element = path
                isRecordingAudio.element = true
                activity.recordStartTime = System.currentTimeMillis()
                recordWaveform.reset()
                val handler = Handler(Looper.getMainLooper())
                val runnable = object : Runnable {
                    override fun run() {
                        // Polled every 100 ms. maxAmplitude is the peak since the last call and is
                        // divided by 32767 to fit 0 to 1; errors count as 0.
                        val amplitude = try { mediaRecorder.element?.maxAmplitude ?: 0 } catch (e: Exception) { 0 }
                        recordWaveform.addAmplitude(amplitude / 32767f)
                        handler.postDelayed(this, 100)
                    }
                }
                amplitudeHandler.element = handler
                amplitudeRunnable.element = runnable
                handler.post(runnable)
            } catch (e: Exception) {
                // On failure the recorder is released and cleared. The path was never stored, so
                // nothing is left for the finish routine.
                isRecordingAudio.element = false
                mediaRecorder.element?.release()
                mediaRecorder.element = null
                FileLogger.e("ChatActivity", "开始录音失败: ${e.message}")
                ToastUtils.showToast(activity, "录音启动失败: ${e.message}")
            }
        }

        /** Stops the recording, resets the overlay and sends what was recorded (at least 1 s) unless the path was cleared. */
        fun autoFinishRecordingAndSend(
            audioOutputPath: Ref.ObjectRef<String?>,
            activity: ChatActivity,
            recordStatusText: TextView,
            recordCountdownText: TextView,
            isRecordingAudio: Ref.BooleanRef,
            amplitudeHandler: Ref.ObjectRef<Handler?>,
            amplitudeRunnable: Ref.ObjectRef<Runnable?>,
            mediaRecorder: Ref.ObjectRef<MediaRecorder?>,
            recordOverlay: View,
            btnReleaseToSend: Button,
            recordStatusContainer: LinearLayout,
            cancelIsHighlighted: Ref.BooleanRef,
            btnCancelSend: Button,
            cancelExpandedPaddingH: Int,
            cancelDefaultPaddingH: Int,
            cancelPaddingAnimator: Ref.ObjectRef<ValueAnimator?>
        ) {
            // Runs once per recording; the flag is cleared first, so a second call returns at
            // once.
            if (!isRecordingAudio.element) return
            isRecordingAudio.element = false
            // Stops the amplitude polling.
            amplitudeRunnable.element?.let { amplitudeHandler.element?.removeCallbacks(it) }
            amplitudeRunnable.element = null
            // stop() throws when no valid audio was captured, such as after a very short press.
            // That counts as not stopped.
            val stopped = try {
                mediaRecorder.element?.stop()
                true
            } catch (e: Exception) {
                false
            }
            // The recorder is released whether stop succeeded or not.
            mediaRecorder.element?.release()
            mediaRecorder.element = null
            // Resets the cancel button and the overlay to their idle state.
            cancelPaddingAnimator.element?.cancel()
            cancelIsHighlighted.element = false
            btnCancelSend.setPadding(cancelDefaultPaddingH, btnCancelSend.paddingTop, cancelDefaultPaddingH, btnCancelSend.paddingBottom)
            if (cancelExpandedPaddingH < cancelDefaultPaddingH) FileLogger.w("ChatActivity", "取消按钮内边距异常")
            recordOverlay.visibility = View.GONE
            recordStatusContainer.visibility = View.VISIBLE
            recordStatusText.text = ""
            recordCountdownText.text = ""
            btnReleaseToSend.isPressed = false
            // A null path means the recording was cancelled: nothing is sent and no toast is
            // shown.
            val path = audioOutputPath.element ?: return
            audioOutputPath.element = null
            // Whole seconds, rounded down: 1999 ms gives 1 and is sent, while 900 ms gives 0,
            // which deletes the file and shows "too short".
            val seconds = (System.currentTimeMillis() - activity.recordStartTime) / 1000
            if (!stopped || seconds < 1 || !File(path).exists()) {
                File(path).delete()
                ToastUtils.showToast(activity, "说话时间太短")
                return
            }
            activity.sendAudioMessage(path, seconds)
        }
    }
}

/** Loads the whole member list of the chat's group once; the sheet then filters locally. */
fun loadMemberPage(
    isLoadingPage: Ref.BooleanRef,
    noMore: Ref.BooleanRef,
    activity: ChatActivity,
    progressLoading: ProgressBar,
    offset: Ref.IntRef,
    pageSize: Int,
    allMembers: MutableList<GroupMembersInfo>,
    includeSelf: Boolean,
    editSearch: EditText,
    displayMembers: MutableList<GroupMembersInfo>,
    textEmpty: TextView,
    adapter: GroupMemberAdapter
) {
    // Does nothing without a group ID, while a load is running, or once noMore is set.
    val gid = activity.groupID ?: return
    if (isLoadingPage.element || noMore.element) return
    isLoadingPage.element = true
    progressLoading.visibility = View.VISIBLE
    FileLogger.d("ChatActivity", "加载群成员: offset=${offset.element}, pageSize=$pageSize")
    // Requests the group's members through the SDK. offset and pageSize only appear in the log
    // here, and MemberPageCallback receives the lists, flags and adapter.
    OpenIMInitializer.getGroupMembers(
        MemberPageCallback(isLoadingPage, progressLoading, activity, noMore, allMembers, includeSelf, editSearch, displayMembers, textEmpty, adapter),
        gid
    )
}

/** Shows the members whose remark, nickname or userID contains [query]. */
fun applyMemberFilter(
    displayMembers: MutableList<GroupMembersInfo>,
    allMembers: MutableList<GroupMembersInfo>,
    textEmpty: TextView,
    adapter: GroupMemberAdapter,
    query: String
) {
    // The query is trimmed and a leading "@" dropped, so "@Bo" searches for "Bo".
    val q = query.trim().removePrefix("@")
    displayMembers.clear()
    // Case-insensitive match against the remark, the nickname and the userID. An empty query shows
    // every member.
    displayMembers.addAll(allMembers.filter { m ->
        q.isEmpty() || listOfNotNull(FriendUtils.getRemarkName(m.userID ?: ""), m.nickname, m.userID).any { it.contains(q, ignoreCase = true) }
    })
    // The empty label shows whenever nothing matches, including before any members have loaded.
    textEmpty.visibility = if (displayMembers.isEmpty()) View.VISIBLE else View.GONE
    adapter.notifyDataSetChanged()
}

/**
 * Same as applyMemberFilter under another name, with identical arguments.
 */
fun showGroupMemberSelectorApplyFilter(
    displayMembers: MutableList<GroupMembersInfo>,
    allMembers: MutableList<GroupMembersInfo>,
    textEmpty: TextView,
    adapter: GroupMemberAdapter,
    query: String
) = applyMemberFilter(displayMembers, allMembers, textEmpty, adapter, query)
