/*
 * Lets the user pick conversations and friends as recipients, then sends one payload to each over
 * the OpenIM SDK: held messages, a merged chat record, a contact card or an image file. onCreate
 * reads the payload from the launching intent and the holder objects, starts an IM login if
 * needed, and sets up a two-tab pager. Each selection change refreshes the count, the confirm
 * button and an overlapping avatar strip. handleConfirmForward builds a de-duplicated target list,
 * picks a send mode and shares boxed counters with per-send callbacks. checkDone decrements the
 * pending count and, once it reaches zero, hides the loading overlay and opens the result dialog.
 * The dialog's button writes counts and details as the activity result and finishes the activity.
 */
package com.example.dkchat.forward

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.viewpager2.widget.ViewPager2
import coil.load
import coil.transform.CircleCropTransformation
import com.example.dkchat.R
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.Friend
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.openim.android.sdk.models.Message
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The mode flags are checked in a fixed order by both send paths: card mode first, then image
 * mode, then a merged record, then plain message forwarding.
 */
class ForwardMessageActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var tvSelectedCount: TextView
    private lateinit var btnConfirm: MaterialButton
    private lateinit var loadingOverlay: View
    private lateinit var progressBar: android.widget.ProgressBar

    private lateinit var pagerAdapter: ForwardPagerAdapter
    /**
     * Only one of these two is filled in onCreate. A non-empty multi-holder id wins, and the
     * single-message holder is read only when it is absent.
     */
    private var originalMessage: Message? = null
    private var originalMessages: List<Message>? = null
    private var imagePath: String? = null  // 图片完整路径
    /**
     * Set exactly when imagePath is non-null and non-empty.
     */
    private var sendImageMode: Boolean = false  // 是否为发送图片模式

    /**
     * Falls back to ConversationEvents.lastSelectedConversationID when the intent does not carry
     * it, and is handed to the pager adapter either way.
     */
    internal var currentConversationId: String? = null
    /**
     * When true and a current conversation id exists, onCreate sends straight to that conversation
     * without waiting for the user to select anything.
     */
    private var autoForwardToCurrent = false

    private var cardUserID: String? = null
    private var cardNickname: String? = null
    private var cardFaceURL: String? = null
    private var cardEx: String? = null
    /**
     * Becomes true only when the intent carries a non-empty card user id. A missing card extra is
     * then stored as an empty string.
     */
    private var sendCardMode: Boolean = false

    private lateinit var selectedAvatarStack: FrameLayout
    /**
     * Hash of the avatar list last drawn, so identical selections skip the rebuild. An empty list
     * hashes to 1, not 0, so the first empty update still runs and hides the strip.
     */
    private var lastAvatarHash: Int = 0

    companion object {
        const val EXTRA_HOLDER_ID = "forward_holder_id"  // 单条消息 Holder Key
        const val EXTRA_MULTI_HOLDER_ID = "forward_multi_holder_id"  // 多条消息 Holder Key
        const val EXTRA_SOURCE_MESSAGE_ID = "forward_source_message_id"
        const val EXTRA_SOURCE_PARENT_MERGE_ID = "forward_source_parent_merge_id"
        const val EXTRA_IMAGE_PATH = "forward_image_path"  // 图片完整路径
        const val EXTRA_CURRENT_CONVERSATION_ID = "current_conversation_id"
        const val EXTRA_AUTO_FORWARD_TO_CURRENT = "auto_forward_to_current"
        const val EXTRA_CARD_USER_ID = "card_user_id"
        const val EXTRA_CARD_NICKNAME = "card_nickname"
        const val EXTRA_CARD_FACEURL = "card_face_url"
        const val EXTRA_CARD_EX = "card_ex"
        
        /**
         * Result extras written in showResultDialog when the user confirms the dialog.
         */
        const val RESULT_SUCCESS_COUNT = "result_success_count"
        const val RESULT_FAIL_COUNT = "result_fail_count"
        const val RESULT_SUCCESS_DETAILS = "result_success_details"
        const val RESULT_FAIL_DETAILS = "result_fail_details"
        const val RESULT_FORWARDED_TO_CURRENT = "result_forwarded_to_current"

        /**
         * Meant to be called once per finished send, because it decrements the shared pending box
         * by exactly one. The detail lists are passed by reference, so entries appended by
         * callbacks before the last call appear in the dialog. For example, with a total of 3, the
         * third call drops pending to 0, shows "3/3" progress, then replaces the overlay with the
         * dialog.
         */
        fun checkDone(
            pending: Ref.IntRef,
            activity: ForwardMessageActivity,
            successCount: Ref.IntRef,
            failCount: Ref.IntRef,
            successMessages: List<String>,
            errorMessages: List<String>,
            forwardedToCurrentConversation: Ref.BooleanRef,
            totalTasks: Ref.IntRef
        ) {
            pending.element--
            activity.updateProgress(totalTasks, pending)
            if (pending.element <= 0) {
                activity.showLoading(false)
                activity.showResultDialog(
                    successCount.element,
                    failCount.element,
                    successMessages,
                    errorMessages,
                    forwardedToCurrentConversation.element
                )
            }
        }
    }
    
    /**
     * Used only by the auto-forward path. Both lists are cleared before each auto-forward and
     * passed to the dialog by finishWithForwardResult.
     */
    internal val lastForwardErrors = mutableListOf<String>()
    internal val lastForwardSuccess = mutableListOf<String>()

    /**
     * This is private and only set here, so the adapter is always switched to multi-select.
     */
    private var multiSelectEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward_message)

        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        tvSelectedCount = findViewById(R.id.tvSelectedCount)
        btnConfirm = findViewById(R.id.btnConfirm)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        progressBar = findViewById(R.id.progressBar)
        selectedAvatarStack = findViewById(R.id.selectedAvatarStack)

        toolbar.setNavigationOnClickListener { finish() }

        // Gray status bar with dark icons, since light-status-bar appearance is turned on.
        window.statusBarColor = ContextCompat.getColor(this, R.color.pinned_status_bar_gray)
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = true

        pagerAdapter = ForwardPagerAdapter(this)
        viewPager.adapter = pagerAdapter
        // With two pages and a limit of 1, both tabs stay created while the user swipes between
        // them.
        viewPager.offscreenPageLimit = 1

        // Position 0 is labelled conversations and every other position is labelled friends.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = if (position == 0) "会话" else "好友"
        }.attach()
        viewPager.setCurrentItem(0, false)

        pagerAdapter.setMultiSelectEnabled(multiSelectEnabled)
        updateSelectedCount()

        // The multi-message holder is checked first, so when both ids are supplied the
        // single-message id is never read.
        val multiHolderId = intent.getStringExtra(EXTRA_MULTI_HOLDER_ID)
        if (!multiHolderId.isNullOrEmpty()) {
            originalMessages = ForwardMessageListHolder.take(multiHolderId)
        } else {
            val holderId = intent.getStringExtra(EXTRA_HOLDER_ID)
            originalMessage = ForwardMessageHolder.take(holderId)
        }
        
        imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH)
        sendImageMode = !imagePath.isNullOrEmpty()

        currentConversationId = intent.getStringExtra(EXTRA_CURRENT_CONVERSATION_ID)
        if (currentConversationId.isNullOrEmpty()) {
            // Any exception while reading the last selected conversation is swallowed and the id
            // stays null or empty.
            try {
                currentConversationId = ConversationEvents.lastSelectedConversationID
            } catch (_: Exception) {
            }
        }
        
        // The adapter receives whatever id was resolved, including null.
        pagerAdapter.setCurrentConversationId(currentConversationId)
        autoForwardToCurrent = intent.getBooleanExtra(EXTRA_AUTO_FORWARD_TO_CURRENT, false)

        // Card details are read only when a non-empty card user id is present. Nickname and face
        // URL may still be null and get defaults at send time.
        cardUserID = intent.getStringExtra(EXTRA_CARD_USER_ID)
        if (!cardUserID.isNullOrEmpty()) {
            sendCardMode = true
            cardNickname = intent.getStringExtra(EXTRA_CARD_NICKNAME)
            cardFaceURL = intent.getStringExtra(EXTRA_CARD_FACEURL)
            cardEx = intent.getStringExtra(EXTRA_CARD_EX) ?: ""
        }

        // Initialization failures are only logged, and startup continues.
        try {
            OpenIMInitializer.init(application)
        } catch (e: Exception) {
            FileLogger.e("Forward", "初始化OpenIM失败: ${e.message}")
        }

        // Without a logged-in user the pager is never reloaded. The activity still stays open
        // unless the payload check below finishes it.
        val user = UserManager.getCurrentUser(this)
        if (user == null) {
            FileLogger.w("Forward", "当前无登录用户，转发页将无法拉取数据")
            ToastUtils.showToast(this, "请先登录后再使用转发")
        } else {
            // The REST token is set before any reload, so the adapter's requests can carry it.
            if (!user.token.isNullOrEmpty()) {
                RetrofitClient.setUserToken(user.token)
            }
            // The pager is reloaded only after a successful IM login. It is reloaded at once when
            // IM is already logged in, and also when no IM token exists to log in with.
            if (!OpenIMInitializer.isLoggedIn() && !user.imToken.isNullOrEmpty()) {
                OpenIMInitializer.login(user.account, user.imToken) { success, code, error ->
                    if (success) {
                        pagerAdapter.reload()
                    } else {
                        FileLogger.e("Forward", "OpenIM登录失败: code=$code, error=$error")
                    }
                }
            } else {
                pagerAdapter.reload()
            }
        }
        
        // Runs after login has been started. With no messages, no card and no image there is
        // nothing to send, so the activity closes.
        if (originalMessage == null && originalMessages.isNullOrEmpty() && !sendCardMode && !sendImageMode) {
            ToastUtils.showToast(this, "无法获取原消息")
            finish()
            return
        }

        // runOnUiThread lets the adapter fire this from any thread and still update views.
        pagerAdapter.onSelectionChanged = {
            runOnUiThread {
                updateSelectedCount()
                updateSelectedAvatars()
            }
        }

        btnConfirm.setOnClickListener {
            handleConfirmForward()
        }

        // The loading overlay is shown before sending. Exceptions thrown while starting the
        // auto-forward are swallowed.
        if (autoForwardToCurrent && !currentConversationId.isNullOrEmpty()) {
            try {
                showLoading(true, "正在转发到当前会话...")
                autoForwardToCurrentConversation()
            } catch (e: Exception) {
            }
        }
    }

    private fun updateSelectedCount() {
        val count = getTotalSelectedCount()
        tvSelectedCount.text = "已选择 $count 个"
        
        // The confirm button is enabled only when at least one recipient is selected.
        btnConfirm.isEnabled = count > 0
    }

    /**
     * Counts recipients, not rows. Single-chat conversations (type 1) and friends are merged by
     * user id, while every other conversation counts once. For example, a single chat with user A,
     * one group and friends A and B give 1 + |{A} ∪ {A, B}| = 3. Single chats without a userID are
     * dropped by mapNotNull.
     */
    fun getTotalSelectedCount(): Int {
        val sessionItems = pagerAdapter.getSelectedConversations()
        val friends = pagerAdapter.getSelectedFriends()

        val sessionUserIds = sessionItems
            .filter { it.conversationType == 1 }
            .mapNotNull { it.userID }
            .toSet()
        val friendUserIds = friends.map { it.friendUser.userID }.toSet()
        val sessionGroupCount = sessionItems.count { it.conversationType != 1 }
        return sessionGroupCount + (sessionUserIds + friendUserIds).size
    }

    fun getSelectedFriends(): List<Friend> {
        return pagerAdapter.getSelectedFriends()
    }

    /**
     * Keeps the two tabs in step: selecting a single chat also selects the matching friend, and
     * the friend callbacks below do the reverse.
     */
    fun onSingleChatSelected(userID: String) {
        pagerAdapter.autoSelectFriend(userID)
    }

    fun onSingleChatDeselected(userID: String) {
        pagerAdapter.autoDeselectFriend(userID)
    }

    fun onFriendSelected(userID: String) {
        FileLogger.d("ForwardActivity", "onFriendSelected 被调用: $userID")
        pagerAdapter.autoSelectSingleChat(userID)
    }

    fun onFriendDeselected(userID: String) {
        FileLogger.d("ForwardActivity", "onFriendDeselected 被调用: $userID")
        pagerAdapter.autoDeselectSingleChat(userID)
    }
    
    /**
     * Rebuilds the avatar strip from both tabs. Single chats are keyed by userID, falling back to
     * conversationID; other conversations are keyed by conversationID; friends by userID.
     */
    private fun updateSelectedAvatars() {
        val sessionItems = pagerAdapter.getSelectedConversations()
        val friends = pagerAdapter.getSelectedFriends()

        val allAvatarData = mutableListOf<Triple<String?, String, String?>>()

        sessionItems.forEach { item ->
            val userID = if (item.conversationType == 1) item.userID ?: item.conversationID else item.conversationID
            allAvatarData.add(Triple(item.faceURL, item.showName, userID))
        }

        friends.forEach { friend ->
            allAvatarData.add(Triple(friend.friendUser.faceURL, friend.friendUser.nickname, friend.friendUser.userID))
        }

        // distinctBy keeps the first entry for each key. Conversation entries are added before
        // friend entries, so a user selected in both tabs shows the conversation's face and name.
        val uniqueAvatarData = allAvatarData.distinctBy { it.third }
        val currentHash = uniqueAvatarData.hashCode()
        if (currentHash == lastAvatarHash) return
        lastAvatarHash = currentHash
        selectedAvatarStack.removeAllViews()
        
        if (uniqueAvatarData.isEmpty()) {
            selectedAvatarStack.visibility = View.GONE
            return
        }
        selectedAvatarStack.visibility = View.VISIBLE
        
        val avatarSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 28f, resources.displayMetrics
        ).toInt()
        val overlap = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics
        ).toInt()
        
        // Each avatar is shifted right by avatarSize minus overlap, that is 28 − 6 = 22 dp. The
        // third avatar therefore sits at 44 dp.
        val maxDisplayCount = 10
        var currentMargin = 0
        
        uniqueAvatarData.take(maxDisplayCount).forEachIndexed { index, data ->
            val avatarUrl = data.first
            val nickname = data.second
            
            val avatarLayout = FrameLayout(this)
            val layoutParams = FrameLayout.LayoutParams(avatarSize, avatarSize)
            avatarLayout.layoutParams = layoutParams
            // Avatars share one FrameLayout and are spread by translationX, so each later avatar
            // draws over the one before it.
            avatarLayout.translationX = currentMargin.toFloat()

            val imageView = ImageView(this)
            val imageParams = FrameLayout.LayoutParams(avatarSize, avatarSize)
            imageView.layoutParams = imageParams

            val textView = TextView(this)
            val textParams = FrameLayout.LayoutParams(avatarSize, avatarSize)
            textView.layoutParams = textParams
            textView.gravity = android.view.Gravity.CENTER
            textView.textSize = 10f
            textView.setTextColor(ContextCompat.getColor(this, android.R.color.white))

            val safeUrl = avatarUrl?.trim()
            // A blank URL, or one ending in .gif, shows the name's first character over the
            // placeholder instead of loading an image.
            if (safeUrl.isNullOrEmpty() || safeUrl.lowercase().endsWith(".gif")) {
                textView.text = firstDisplayChar(nickname)
                textView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.bg_avatar_placeholder)
            } else {
                textView.visibility = View.GONE
                // Coil crops the image to a circle at avatar size and falls back to the
                // placeholder on error.
                imageView.load(safeUrl) {
                    transformations(CircleCropTransformation())
                    error(R.drawable.bg_avatar_placeholder)
                    size(avatarSize, avatarSize)
                }
            }
            
            imageView.background = ContextCompat.getDrawable(this, R.drawable.bg_avatar_border)
            
            avatarLayout.addView(imageView)
            // The text view is added after the image, so the initial draws on top of it.
            avatarLayout.addView(textView)

            selectedAvatarStack.addView(avatarLayout)
            
            currentMargin += avatarSize - overlap
        }
        
        // Selections beyond ten become a "+N" badge placed after the last avatar. For example, 13
        // unique recipients show 10 avatars and "+3" at 220 dp.
        if (uniqueAvatarData.size > maxDisplayCount) {
            val remainingCount = uniqueAvatarData.size - maxDisplayCount

            val moreView = TextView(this)
            val moreParams = FrameLayout.LayoutParams(avatarSize, avatarSize)
            moreView.layoutParams = moreParams
            moreView.translationX = currentMargin.toFloat()
            moreView.text = "+$remainingCount"
            moreView.textSize = 10f
            moreView.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            moreView.background = ContextCompat.getDrawable(this, R.drawable.bg_avatar_more)
            moreView.gravity = android.view.Gravity.CENTER

            selectedAvatarStack.addView(moreView)
        }
    }

    /**
     * Returns "#" for a null or blank name. Otherwise it returns the first whole code point,
     * uppercased when it is a single-char letter. For example, "alice" gives "A", "张三" gives "张",
     * and an emoji outside the BMP comes back unchanged as two chars.
     */
    private fun firstDisplayChar(name: String?): String {
        if (name.isNullOrBlank()) return "#"
        // 处理 emoji 等多码点字符，使用 codePointAt 获取完整字符
        val codePoint = name.codePointAt(0)
        val char = String(Character.toChars(codePoint))
        // 如果是单个字母，返回大写
        return if (char.length == 1 && char[0].isLetter()) {
            char.uppercase(Locale.getDefault())
        } else {
            char
        }
    }

    /**
     * Builds at most five summary lines of the form "sender: content", each content cut to 40
     * characters. For example, eight messages give five lines. contentType values are mapped to
     * bracketed labels, and the text-bearing kinds use their element text when it is present. A
     * missing sender name becomes "未知".
     */
    private fun rebuildMergerSummaryList(messages: List<Message>): List<String> {
        return messages.take(5).map { msg ->
            val senderName = msg.senderNickname ?: "未知"
            val content = when (msg.contentType) {
                101 -> msg.textElem?.content ?: "[文本]"
                102 -> "[图片]"
                103 -> "[语音消息]"
                104 -> "[视频]"
                105 -> "[文件]"
                106 -> msg.atTextElem?.text ?: "[@消息]"
                107 -> "[聊天记录]"
                108 -> "[名片消息]"
                109 -> "[位置]"
                114 -> msg.quoteElem?.text ?: "[引用消息]"
                115 -> "[表情]"
                else -> "[消息]"
            }
            "$senderName: ${content.take(40)}"
        }
    }

    /**
     * Runs on the UI thread and removes a revoked message from whichever payload holds it. A
     * merged record is rewritten in place, and the batch list is checked in every case.
     */
    fun handleRevokedMessage(revokedMsgId: String) {
        runOnUiThread {
            var removedAny = false
            
            // Scenario 1: Single Message Forward
            if (originalMessage?.clientMsgID == revokedMsgId) {
                originalMessage = null
                removedAny = true
            } 
            // Scenario 2: Merge Message Forward (Nested Revoke)
            else if (originalMessage?.contentType == 107) {
                // Works on a copy of the inner list, removes every match, then writes back both
                // the list and a rebuilt abstract list. This keeps the summary shown to recipients
                // consistent with the remaining content.
                try {
                    val mergeElem = originalMessage?.mergeElem
                    val currentList = mergeElem?.multiMessage
                    if (!currentList.isNullOrEmpty()) {
                        val newList = currentList.toMutableList()
                        val iterator = newList.iterator()
                        var listChanged = false
                        while (iterator.hasNext()) {
                            if (iterator.next().clientMsgID == revokedMsgId) {
                                iterator.remove()
                                listChanged = true
                            }
                        }
                        
                        if (listChanged) {
                            // Update the element in the message
                            mergeElem?.multiMessage = newList
                            
                            // Rebuild abstractList to reflect the new content
                            val newAbstractList = rebuildMergerSummaryList(newList)
                            mergeElem?.abstractList = newAbstractList
                            
                            removedAny = true
                            // A merged record whose inner messages were all revoked is dropped
                            // entirely.
                            if (newList.isEmpty()) {
                                originalMessage = null 
                            }
                        }
                    }
                } catch (e: Exception) {
                    FileLogger.e("Forward", "处理合并消息撤回异常: ${e.message}")
                }
            }

            // Scenario 3: Batch Forward (originalMessages)
            originalMessages?.let { list ->
                val newList = list.toMutableList()
                val iterator = newList.iterator()
                var batchChanged = false
                while (iterator.hasNext()) {
                    if (iterator.next().clientMsgID == revokedMsgId) {
                        iterator.remove()
                        batchChanged = true
                    }
                }
                if (batchChanged) {
                    originalMessages = newList // Update reference
                    removedAny = true
                }
            }

            // The activity closes only when neither a single message nor any batch message is
            // left. Otherwise it only tells the user that one message was removed.
            if (removedAny) {
                val isSingleMessagesEmpty = originalMessage == null
                val isBatchMessagesEmpty = originalMessages.isNullOrEmpty()
                
                if (isSingleMessagesEmpty && isBatchMessagesEmpty) {
                    ToastUtils.showToast(this, "转发的消息已被撤回")
                    finish()
                } else {
                    ToastUtils.showToast(this, "包含在转发列表中的一条消息已被撤回")
                }
            }
        }
    }

    /**
     * Turns the selection into one send per unique recipient, or one per recipient-and-message
     * pair for plain forwarding. The boxed counters are handed to every callback, and checkDone
     * closes the batch.
     */
    private fun handleConfirmForward() {
        val sessionItems = pagerAdapter.getSelectedConversations()
        val friends = pagerAdapter.getSelectedFriends()
        
        if (sessionItems.isEmpty() && friends.isEmpty()) {
            ToastUtils.showToast(this, if (sendCardMode) "请先选择接收对象" else "请先选择转发对象")
            return
        }

        val loadingText = when {
            sendCardMode -> "正在发送名片..."
            sendImageMode -> "正在发送图片..."
            else -> "正在转发..."
        }
        showLoading(true, loadingText)

        val targets = mutableListOf<ForwardTarget>()
        
        // Only type 1 conversations get a userID and only type 3 get a groupID, so any other type
        // carries neither.
        sessionItems.forEach { item ->
            targets.add(ForwardTarget(
                userID = if (item.conversationType == 1) item.userID else null,
                groupID = if (item.conversationType == 3) item.groupID else null,
                conversationID = item.conversationID,
                isFromConversation = true,
                displayName = item.showName
            ))
        }
        
        // Friend targets carry an empty conversationID and are identified by userID alone.
        friends.forEach { friend ->
            targets.add(ForwardTarget(
                userID = friend.friendUser.userID,
                groupID = null,
                conversationID = "",
                isFromConversation = false,
                displayName = friend.friendUser.nickname
            ))
        }

        // Conversation targets are added first. Single chats are unique by userID, and every
        // conversation target without a userID is kept. Friends are added afterwards only if their
        // userID was not already seen, so a user picked in both tabs receives the payload once.
        val seenUserIds = mutableSetOf<String?>()
        val uniqueTargets = mutableListOf<ForwardTarget>()
        
        targets.filter { it.isFromConversation }.forEach { target ->
            if (target.userID != null) {
                if (!seenUserIds.contains(target.userID)) {
                    uniqueTargets.add(target)
                    seenUserIds.add(target.userID)
                    FileLogger.d("Forward", "添加单聊会话目标: ${target.displayName} (${target.userID})")
                }
            } else {
                uniqueTargets.add(target)
                FileLogger.d("Forward", "添加群聊会话目标: ${target.displayName} (${target.groupID})")
            }
        }
        
        targets.filter { !it.isFromConversation }.forEach { target ->
            if (target.userID != null && !seenUserIds.contains(target.userID)) {
                uniqueTargets.add(target)
                seenUserIds.add(target.userID)
                FileLogger.d("Forward", "添加好友目标: ${target.displayName} (${target.userID})")
            }
        }
        
        // Boxes are shared by reference with every callback. totalSend stays fixed, while
        // remainingCount counts down through checkDone.
        val totalSend = Ref.IntRef().apply { element = 0 }
        val successCount = Ref.IntRef().apply { element = 0 }
        val failCount = Ref.IntRef().apply { element = 0 }
        val remainingCount = Ref.IntRef().apply { element = 0 }
        val forwardedToCurrentConv = Ref.BooleanRef().apply { element = false }
        val successDetails = mutableListOf<String>()
        val errorDetails = mutableListOf<String>()
        
        FileLogger.d("Forward", "去重后的转发/发送目标数量: ${uniqueTargets.size}")

        // Local shorthand that binds this call's counters and lists to the companion checkDone.
        fun checkDone() = ForwardMessageActivity.checkDone(
            remainingCount, this, successCount, failCount, successDetails, errorDetails, forwardedToCurrentConv, totalSend
        )

        val isMergeForward = originalMessage?.contentType == 107

        if (sendCardMode) {
            // Card mode sends one card per target, so the total equals the target count.
            totalSend.element = uniqueTargets.size
            remainingCount.element = totalSend.element
            updateProgress(totalSend, remainingCount)
            val uid = cardUserID
            if (uid == null) {
                showLoading(false)
                ToastUtils.showToast(this, "名片数据缺失")
                return
            }
            val nick = cardNickname ?: uid
            val face = cardFaceURL ?: ""
            val ex = cardEx ?: ""
            for (target in uniqueTargets) {
                // A fresh card message is created for each target. A null result counts as an
                // immediate failure and is closed through checkDone without sending.
                val msg = OpenIMInitializer.createCardMessage(uid, nick, face, ex)
                if (msg == null) {
                    failCount.element++
                    FileLogger.e("Forward", "创建名片消息失败: ${target.displayName}")
                    errorDetails.add("创建名片消息失败: ${target.displayName}")
                    checkDone()
                    continue
                }
                OpenIMInitializer.sendMessage(msg, target.userID, target.groupID, ForwardCardCallback(successCount, target, this, forwardedToCurrentConv, successDetails, remainingCount, failCount, errorDetails, totalSend))
            }
        }
        else if (sendImageMode) {
            totalSend.element = uniqueTargets.size
            remainingCount.element = totalSend.element
            updateProgress(totalSend, remainingCount)
            
            val fullPath = imagePath ?: ""

            // If the GIF check throws, the file is treated as not a GIF.
            val gifSelected = try {
                OpenIMInitializer.isGifFile(fullPath)
            } catch (_: Exception) {
                false
            }

            // GIFs are refused for every target, so each target is recorded as a failure and the
            // batch finishes without any send.
            if (gifSelected) {
                for (target in uniqueTargets) {
                    failCount.element++
                    FileLogger.e("Forward", "不支持发送gif动图: ${target.displayName}")
                    errorDetails.add("发送到 ${target.displayName} 失败：不支持发送gif动图")
                    checkDone()
                }
            } else for (target in uniqueTargets) {
                // A separate image message is created from the same path for each target.
                val msg = OpenIMInitializer.createImageMessageFromFullPath(fullPath)
                if (msg == null) {
                    failCount.element++
                    FileLogger.e("Forward", "创建图片消息失败: ${target.displayName}")
                    errorDetails.add("创建图片消息失败: ${target.displayName}")
                    checkDone()
                    continue
                }
                
                OpenIMInitializer.sendMessage(msg, target.userID, target.groupID, ForwardImageCallback(successCount, target, this, forwardedToCurrentConv, successDetails, remainingCount, failCount, errorDetails, totalSend))
            }
        }
        else if (isMergeForward) {
            totalSend.element = uniqueTargets.size
            remainingCount.element = totalSend.element
            updateProgress(totalSend, remainingCount)
            
            val mergeElem = originalMessage?.mergeElem
            val multiMsgList = mergeElem?.multiMessage
            val mergerTitle = mergeElem?.title
            val abstractList = mergeElem?.abstractList

            // A new merged message is built for each target only when the inner list, title and
            // abstract list are all non-empty. Otherwise the original merged message object is
            // sent as it is.
            val canRebuild = !multiMsgList.isNullOrEmpty() && !mergerTitle.isNullOrEmpty() && !abstractList.isNullOrEmpty()

            for (target in uniqueTargets) {
                val msg = if (canRebuild) {
                    OpenIMInitializer.createMergerMessage(multiMsgList!!, mergerTitle!!, abstractList!!)
                } else {
                    originalMessage
                }
                
                if (msg == null) {
                    failCount.element++
                    FileLogger.e("Forward", "创建合并消息失败或原消息为空: ${target.displayName}")
                    errorDetails.add("发送到 ${target.displayName} 失败：创建消息失败")
                    checkDone()
                    continue
                }
                
                OpenIMInitializer.sendMessage(msg, target.userID, target.groupID, ForwardMergeCallback(successCount, target, this, forwardedToCurrentConv, successDetails, remainingCount, failCount, errorDetails, totalSend))
            }
        } else {
            val msgsToForward = if (!originalMessages.isNullOrEmpty()) originalMessages!! else {
                val single = originalMessage
                if (single == null) {
                    showLoading(false)
                    ToastUtils.showToast(this, "无法获取原消息")
                    return
                } else listOf(single)
            }
            
            // Plain forwarding sends each message to each target. For example, 3 targets and 4
            // messages give a total of 12, and progress reads "(k/12)".
            totalSend.element = uniqueTargets.size * msgsToForward.size
            remainingCount.element = totalSend.element
            updateProgress(totalSend, remainingCount)

            for (target in uniqueTargets) {
                for (msg in msgsToForward) {
                    OpenIMInitializer.forwardMessage(msg, target.userID, target.groupID, ForwardMessagesCallback(successCount, target, this, forwardedToCurrentConv, successDetails, remainingCount, failCount, errorDetails, totalSend))
                }
            }
        }

    }

    /**
     * Sends straight to the current conversation without user selection and reports the outcome
     * of its sends.
     */
    private fun autoForwardToCurrentConversation() {
        // Single-chat ids with the "si_" prefix are split on "_", and the part that differs from
        // the logged-in user becomes userID. For example, "si_u1_u2" with login u1 gives u2. Any
        // other id yields a groupID from the text after the first "_", so "sg_g9" gives "g9".
        val convId = currentConversationId ?: return

        var userID: String? = null
        var groupID: String? = null

        val myUserID = OpenIMInitializer.getLoginUserID()

        if (convId.startsWith("si_")) {
            val parts = convId.removePrefix("si_").split("_")
            userID = if (parts.size >= 2) {
                if (parts[0] == myUserID) parts[1] else parts[0]
            } else null
        } else {
            groupID = convId.substringAfter("_")
        }

        // Fresh counters are created for this run, and the auto-forward result lists are cleared
        // before sending.
        val successCount = Ref.IntRef()
        val failCount = Ref.IntRef()
        val forwardedToCurrentConversation = Ref.BooleanRef()
        lastForwardErrors.clear()
        lastForwardSuccess.clear()

        if (sendCardMode) {
            val uid = cardUserID ?: return
            val nick = cardNickname ?: uid
            val face = cardFaceURL ?: ""
            val ex = cardEx ?: ""
            // If the card cannot be created, the run reports one failure and no success right
            // away.
            val msg = OpenIMInitializer.createCardMessage(uid, nick, face, ex) ?: run {
                lastForwardErrors.add("创建名片消息失败")
                finishWithForwardResult(0, 1, false)
                return
            }
            OpenIMInitializer.sendMessage(msg, userID, groupID, AutoForwardCardCallback(successCount, forwardedToCurrentConversation, this, failCount))
            return
        }

        if (sendImageMode) {
            val path = imagePath ?: return
            val msg = OpenIMInitializer.createImageMessageFromFullPath(path) ?: run {
                lastForwardErrors.add("创建图片消息失败")
                finishWithForwardResult(0, 1, false)
                return
            }
            OpenIMInitializer.sendMessage(msg, userID, groupID, AutoForwardImageCallback(successCount, forwardedToCurrentConversation, this, failCount))
            return
        }

        // A merged record is sent as the original message object here and is not rebuilt, unlike
        // in handleConfirmForward.
        if (originalMessage?.contentType == 107) {
            OpenIMInitializer.sendMessage(originalMessage!!, userID, groupID, AutoForwardMergeCallback(successCount, forwardedToCurrentConversation, this, failCount))
            return
        }

        val singleMsg = originalMessage
        val listMsgs = if (!originalMessages.isNullOrEmpty()) originalMessages!! else (singleMsg?.let { listOf(it) } ?: return)

        // Report once all messages for the current conversation have been handled
        val remainingCount = Ref.IntRef().apply { element = listMsgs.size }
        for (msg in listMsgs) {
            OpenIMInitializer.forwardMessage(msg, userID, groupID, AutoForwardMessagesCallback(successCount, forwardedToCurrentConversation, this, remainingCount, failCount))
        }
    }

    /**
     * Public entry that closes the loading state and reports through the auto-forward result
     * lists.
     */
    fun finishWithForwardResult(successCount: Int, failCount: Int, forwardedToCurrentConversation: Boolean) {
        showLoading(false)
        showResultDialog(successCount, failCount, lastForwardSuccess, lastForwardErrors, forwardedToCurrentConversation)
    }

    /**
     * Derives the done count as total minus remaining. For example, total 5 with 2 remaining shows
     * "(3/5)", and a total of 1 shows no fraction. The overlay update is posted with
     * runOnUiThread, so callers on any thread may use it.
     */
    private fun updateProgress(totalSend: Ref.IntRef, remainingCount: Ref.IntRef) {
        val done = totalSend.element - remainingCount.element
        val actionLabel = when {
            sendCardMode -> "正在发送名片"
            sendImageMode -> "正在发送图片"
            else -> "正在转发"
        }
        val title = if (totalSend.element > 1) {
            "$actionLabel ($done/${totalSend.element})..."
        } else {
            "$actionLabel..."
        }
        runOnUiThread {
            showLoading(true, title)
        }
    }

    /**
     * Hiding the overlay calls updateSelectedCount, which re-enables the button only if recipients
     * are still selected. Showing it always disables the button and dims it.
     */
    private fun showLoading(show: Boolean, text: String = "") {
        loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            val tvLoading = findViewById<TextView>(R.id.tvLoading)
            tvLoading.text = text
            btnConfirm.isEnabled = false
            btnConfirm.alpha = 0.6f
            btnConfirm.isClickable = false
        } else {
            updateSelectedCount()
            btnConfirm.alpha = 1.0f
            btnConfirm.isClickable = true
        }
    }

    private fun showResultDialog(
        success: Int,
        fail: Int,
        successDetails: List<String>,
        failDetails: List<String>,
        forwardedToCurrentConversation: Boolean
    ) {
        // Nothing is shown, and no result is set, once the activity is finishing or destroyed.
        if (isFinishing || isDestroyed) return

        val detailLayout = android.widget.ScrollView(this).apply {
            val content = android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(
                    (16 * resources.displayMetrics.density).toInt(),
                    (12 * resources.displayMetrics.density).toInt(),
                    (16 * resources.displayMetrics.density).toInt(),
                    (12 * resources.displayMetrics.density).toInt()
                )
            }
            addView(content)

            val summary = TextView(context).apply {
                text = "转发结果：成功 ${success}，失败 ${fail}"
                setTextColor(Color.parseColor("#333333"))
                textSize = 16f
            }
            content.addView(summary)

            if (failDetails.isNotEmpty()) {
                val failTitle = TextView(context).apply {
                    text = "失败列表"
                    setTextColor(Color.parseColor("#666666"))
                    textSize = 14f
                    setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
                }
                content.addView(failTitle)
                failDetails.forEach { detail ->
                    val cleaned = detail.replace(Regex("\\bcode=\\d+,\\s*"), "").trim()
                    val item = TextView(context).apply {
                        text = "• $cleaned"
                        setTextColor(Color.parseColor("#F44336"))
                        textSize = 13f
                    }
                    content.addView(item)
                }
            }

            if (successDetails.isNotEmpty()) {
                val sucTitle = TextView(context).apply {
                    text = "成功列表"
                    setTextColor(Color.parseColor("#666666"))
                    textSize = 14f
                    setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
                }
                content.addView(sucTitle)
                successDetails.forEach { detail ->
                    val item = TextView(context).apply {
                        text = "• $detail"
                        setTextColor(Color.parseColor("#4CAF50"))
                        textSize = 13f
                    }
                    content.addView(item)
                }
            }
        }

        // The title switches to the details wording whenever at least one send failed.
        val title = if (fail > 0) "批量转发详情" else "批量转发结果"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(detailLayout)
            .setPositiveButton("确定") { _, _ ->
                val resultData = intent.apply {
                    putExtra(RESULT_SUCCESS_COUNT, success)
                    putExtra(RESULT_FAIL_COUNT, fail)
                    putStringArrayListExtra(RESULT_SUCCESS_DETAILS, ArrayList(successDetails))
                    putStringArrayListExtra(RESULT_FAIL_DETAILS, ArrayList(failDetails))
                    putExtra(RESULT_FORWARDED_TO_CURRENT, forwardedToCurrentConversation)
                }
                setResult(Activity.RESULT_OK, resultData)
                
                // Only when the current conversation received the payload are the
                // conversation-event flags set. Exceptions there are ignored so the activity still
                // finishes.
                if (forwardedToCurrentConversation) {
                    try {
                        ConversationEvents.setPreviewResult("forward_refresh", null)
                        ConversationEvents.setPreviewSendCompleted(true)
                    } catch (_: Exception) {}
                }
                
                finish()
            }
            .show()
    }

    /**
     * Maps an SDK code and error text to a user message, with the first matching rule winning. Two
     * codes are checked first, then lowercase English or Chinese keywords in the error text. For
     * example, code 0 with "User is BLACKLISTED" matches "black" and returns the blocked message.
     * Unmatched errors return the original text, or "未知错误" when it is null.
     */
    fun humanizeError(code: Int, error: String?): String {
        val message = (error ?: "").lowercase(Locale.ROOT)
        
        return when {
            code == 10204 -> "合并消息不支持转发到当前会话"
            code == 1303 -> "对方不是您的好友"
            message.contains("not friend") || message.contains("不是您的好友") -> "对方不是您的好友"
            message.contains("black") || message.contains("blacklist") || message.contains("拉黑") || message.contains("黑名单") -> "你已被对方拉黑"
            message.contains("dismiss") || message.contains("dismissed") || message.contains("解散") -> "群已解散"
            message.contains("mute") || message.contains("muted") || message.contains("禁言") -> "群已禁言，无法发送"
            message.contains("not exist") || message.contains("不存在") || message.contains("deleted") -> "目标不存在或已删除"
            message.contains("permission") || message.contains("denied") || message.contains("权限") -> "没有权限发送到该目标"
            else -> error ?: "未知错误"
        }
    }
}
