/*
 * Keeps a RecyclerView of chat conversations sorted and filtered without doing that work on the
 * main thread. Each public change becomes an AdapterAction. dispatch applies it on one shared
 * worker thread to a map of all conversations keyed by ID, filters by search text and unread
 * state, sorts, and posts the result to the main thread for ConversationListRefresh. The first
 * setItems also fills items synchronously so the list is not blank while the worker runs. Actions
 * run in submission order, while selection highlighting bypasses the worker.
 */
package com.example.dkchat.ui.adapter

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.example.dkchat.R
import com.example.dkchat.databinding.ItemConversationBinding
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FriendUtils
import com.google.gson.Gson
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.Message
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * 会话列表适配器
 * 列表的增删、搜索和未读筛选在后台线程排序过滤，结果回到主线程刷新
 */
class ConversationAdapter(
    private val onItemClick: (ConversationInfo) -> Unit,
    private val onItemLongClick: (ConversationInfo, View) -> Unit
) : RecyclerView.Adapter<ConversationAdapter.ViewHolder>() {

    /**
     * Every kind of change routed through dispatch; only SaveLastSelected is handled on the
     * calling thread.
     */
    sealed class AdapterAction {
        class SetItems(val list: List<ConversationInfo>, val isManualRefresh: Boolean) : AdapterAction()
        class UpdateItems(val list: List<ConversationInfo>) : AdapterAction()
        class RemoveItem(val id: String) : AdapterAction()
        class SetSearchQuery(val query: String) : AdapterAction()
        class SetUnreadFilter(val enabled: Boolean) : AdapterAction()
        class SaveLastSelected(val id: String?) : AdapterAction()
    }

    /**
     * The properties the sort compares, built once per conversation by sortKey.
     */
    data class ConversationSortKey(val isPinned: Boolean, val hasDraft: Boolean, val latestMsgTime: Long)

    class ViewHolder(val binding: ItemConversationBinding) : RecyclerView.ViewHolder(binding.root)

    // 当前显示的会话（主线程）
    val items = ArrayList<ConversationInfo>()
    // 全部会话（不受搜索和筛选影响，主线程）
    var conversations: List<ConversationInfo> = emptyList()
        /**
         * Replaced on the main thread after each worker pass with the unfiltered list, in the
         * map's insertion order.
         */
        private set
    var searchQuery = ""
    var unreadFilterEnabled = false
    /**
     * Starts from the shared last-selected ID so a new adapter highlights the conversation opened
     * most recently elsewhere.
     */
    var lastSelectedConversationID: String? = ConversationEvents.lastSelectedConversationID
    // 每次列表刷新完成后回调（主线程）
    var onItemsApplied: (() -> Unit)? = null

    /**
     * Maps conversationID to its index in items; it is only valid after rebuildIndexMap has run
     * following a change to items.
     */
    private val indexMap = HashMap<String, Int>()
    private val mainHandler = Handler(Looper.getMainLooper())

    // 以下只在后台线程读写
    private val allItems = LinkedHashMap<String, ConversationInfo>()
    private var bgQuery = ""
    private var bgUnreadOnly = false
    /**
     * Result of the previous worker pass, handed to the refresh step as the old list of the next
     * pass.
     */
    private var shownItems = ArrayList<ConversationInfo>()

    companion object {
        // 所有列表共用一个后台线程，各自的动作按提交顺序处理
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "conversation-list").apply { isDaemon = true } }
    }

    // 置顶优先，其次有草稿的，再按最新消息时间倒序
    private val sortComparator = ConversationLatestMsgTimeComparator(
        ConversationDraftComparator(compareByDescending<ConversationSortKey> { it.isPinned })
    )

    fun setItems(list: List<ConversationInfo>, isManualRefresh: Boolean = false) {
        // 列表还空着时先在主线程填上，后台处理期间到达的变更按增量合并，不再把整表换掉
        val firstFill = items.isEmpty()
        if (firstFill) {
            // Filters with the main-thread search and unread values, which can differ from the
            // worker's copies while a search or filter action is still queued.
            items.addAll(list.filter { matches(it, searchQuery, unreadFilterEnabled) }.sortedWith(compareBy(sortComparator) { sortKey(it) }))
            rebuildIndexMap()
            notifyDataSetChanged()
        }
        // A first fill is flagged like a manual refresh, so the refresh step receives forceUpdate
        // set to true.
        dispatch(AdapterAction.SetItems(list, isManualRefresh || firstFill))
    }

    fun updateItems(list: List<ConversationInfo>) = dispatch(AdapterAction.UpdateItems(list))

    fun removeItem(conversationID: String, onDone: () -> Unit) = dispatch(AdapterAction.RemoveItem(conversationID), onDone)

    fun applySearchQuery(query: String) = dispatch(AdapterAction.SetSearchQuery(query))

    fun applyUnreadFilter(enabled: Boolean) = dispatch(AdapterAction.SetUnreadFilter(enabled))

    fun saveLastSelected(conversationID: String?) = dispatch(AdapterAction.SaveLastSelected(conversationID))

    private fun dispatch(action: AdapterAction, onDone: (() -> Unit)? = null) {
        if (action is AdapterAction.SaveLastSelected) {
            // Runs synchronously on the calling thread and returns, so highlight changes never
            // wait behind queued list work.
            LastSelectedHighlightUpdate(this, action).update()
            return
        }
        worker.execute {
            when (action) {
                is AdapterAction.SetItems -> {
                    // A full set replaces the map, so conversations absent from the new list
                    // disappear; UpdateItems only inserts or overwrites by ID.
                    allItems.clear()
                    action.list.forEach { allItems[it.conversationID] = it }
                }
                is AdapterAction.UpdateItems -> action.list.forEach { allItems[it.conversationID] = it }
                is AdapterAction.RemoveItem -> allItems.remove(action.id)
                is AdapterAction.SetSearchQuery -> bgQuery = action.query
                is AdapterAction.SetUnreadFilter -> bgUnreadOnly = action.enabled
                is AdapterAction.SaveLastSelected -> {}
            }
            // Snapshot taken on the worker so that allItems itself is only touched on this thread.
            val all = ArrayList(allItems.values)
            val bgSearchQuery = Ref.ObjectRef<String>().apply { element = bgQuery }
            val bgUnreadFilterEnabled = Ref.BooleanRef().apply { element = bgUnreadOnly }
            val forceUpdate = Ref.BooleanRef().apply { element = action is AdapterAction.SetItems && action.isManualRefresh }
            val backgroundItems = Ref.ObjectRef<ArrayList<ConversationInfo>>().apply {
                element = ArrayList(all.filter { matches(it, bgQuery, bgUnreadOnly) }
                    .sortedWith(compareBy(sortComparator) { sortKey(it) }))
            }
            // Swapped on the worker before posting, so the next queued action already receives
            // this result as its old list even if the main thread has not applied it yet.
            val oldItems = shownItems
            shownItems = backgroundItems.element
            // conversations is set before the refresh step, and after it returns onItemsApplied
            // runs before the caller's onDone.
            mainHandler.post {
                conversations = all
                ConversationListRefresh(
                    this, ArrayList(backgroundItems.element), bgSearchQuery, bgUnreadFilterEnabled,
                    forceUpdate, oldItems, backgroundItems, action
                ).update()
                onItemsApplied?.invoke()
                onDone?.invoke()
            }
        }
    }

    /**
     * A conversation passes when the unread filter is off or it has unread messages, and the query
     * is blank or appears in its display name after trimming, ignoring case. Example: query " ann
     * " matches "Joanna".
     */
    private fun matches(info: ConversationInfo, query: String, unreadOnly: Boolean): Boolean =
        (!unreadOnly || info.unreadCount > 0) &&
            (query.isBlank() || displayName(info).contains(query.trim(), ignoreCase = true))

    private fun sortKey(info: ConversationInfo) =
        ConversationSortKey(info.isPinned, !info.draftText.isNullOrEmpty(), info.latestMsgSendTime)

    private fun displayName(info: ConversationInfo): String =
        FriendUtils.getSingleChatDisplayName(info).ifEmpty { info.showName ?: "" }

    fun rebuildIndexMap() {
        indexMap.clear()
        items.forEachIndexed { i, info -> indexMap[info.conversationID] = i }
    }

    /**
     * Returns -1 for a null ID or one not in the current items.
     */
    fun getPositionByConversationID(id: String?): Int = id?.let { indexMap[it] } ?: -1

    fun diffCallback(old: List<ConversationInfo>, new: List<ConversationInfo>) = object : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = new.size
        // Identity is the conversation ID; the content check compares only the listed fields, so a
        // change to any other ConversationInfo field does not rebind the row.
        override fun areItemsTheSame(o: Int, n: Int) = old[o].conversationID == new[n].conversationID
        override fun areContentsTheSame(o: Int, n: Int): Boolean {
            val a = old[o]
            val b = new[n]
            return a.showName == b.showName && a.faceURL == b.faceURL && a.latestMsg == b.latestMsg &&
                a.latestMsgSendTime == b.latestMsgSendTime && a.unreadCount == b.unreadCount &&
                a.draftText == b.draftText && a.isPinned == b.isPinned && a.recvMsgOpt == b.recvMsgOpt
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * When every payload equals listOf(6) only the background is repainted; an empty payload list
     * or any other payload does a full bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // payload listOf(6)：只刷新选中高亮
        if (payloads.isNotEmpty() && payloads.all { it == listOf(6) }) bindBackground(holder, items[position])
        else onBindViewHolder(holder, position)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = items[position]
        val b = holder.binding
        val name = displayName(info)
        // Type 3 is treated as a group: the group icon is shown and the group default avatar is
        // used.
        val isGroup = info.conversationType == 3
        b.tvName.text = name
        b.ivGroupIcon.visibility = if (isGroup) View.VISIBLE else View.GONE

        val face = info.faceURL?.trim()
        if (!face.isNullOrEmpty()) {
            b.tvAvatarText.visibility = View.GONE
            b.ivAvatar.visibility = View.VISIBLE
            b.ivAvatar.load(face) {
                transformations(CircleCropTransformation())
                placeholder(if (isGroup) R.drawable.ic_avatar_default_group else R.drawable.ic_avatar_default_single)
            }
        } else if (isGroup) {
            b.tvAvatarText.visibility = View.GONE
            b.ivAvatar.visibility = View.VISIBLE
            b.ivAvatar.load(R.drawable.ic_avatar_default_group)
        } else {
            // 没有头像时显示名称首字母
            b.ivAvatar.visibility = View.GONE
            b.tvAvatarText.visibility = View.VISIBLE
            // Initial of the trimmed name in upper case, e.g. " bob" gives "B"; an empty name
            // gives "?".
            b.tvAvatarText.text = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        }

        val draft = info.draftText
        b.ivDraftIcon.visibility = if (draft.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A non-empty draft replaces the last-message preview.
        b.tvPreview.text = if (!draft.isNullOrEmpty()) "[草稿] $draft" else previewOf(info)
        b.tvTime.text = formatTime(info.latestMsgSendTime)

        val muted = info.recvMsgOpt == 2
        b.tvMute.visibility = if (muted) View.VISIBLE else View.GONE
        b.tvUnread.visibility = if (info.unreadCount > 0) View.VISIBLE else View.GONE
        // Counts above 99 are capped, e.g. 150 shows "99+".
        b.tvUnread.text = if (info.unreadCount > 99) "99+" else info.unreadCount.toString()
        bindBackground(holder, info)

        b.root.setOnClickListener { onItemClick(info) }
        b.root.setOnLongClickListener {
            onItemLongClick(info, it)
            true
        }
    }

    /**
     * Selection wins over pinned, so a selected pinned conversation shows the selection colour.
     */
    private fun bindBackground(holder: ViewHolder, info: ConversationInfo) {
        val color = when {
            info.conversationID == lastSelectedConversationID -> R.color.brand_purple_light
            info.isPinned -> R.color.pinned_status_bar_gray
            else -> R.color.white
        }
        holder.binding.root.setBackgroundColor(ContextCompat.getColor(holder.binding.root.context, color))
    }

    private fun previewOf(info: ConversationInfo): String {
        // latestMsg is parsed as a JSON Message; bad JSON or a null result gives an empty preview.
        val msg = try {
            Gson().fromJson(info.latestMsg, Message::class.java)
        } catch (_: Exception) {
            null
        } ?: return ""
        val me = OpenIMInitializer.getLoginUserID()
        val text = when (msg.contentType) {
            101 -> msg.textElem?.content ?: ""
            102 -> "[图片]"
            103 -> "[语音]"
            104 -> "[视频]"
            105 -> "[文件]"
            106 -> msg.atTextElem?.text ?: "[@消息]"
            107 -> "[聊天记录]"
            108 -> "[名片]"
            110 -> if (msg.customElem?.description == "call_msg") "[通话]" else "[消息]"
            114 -> msg.quoteElem?.text ?: "[引用消息]"
            115 -> "[表情]"
            1201 -> "你们已经是好友了，开始聊天吧"
            2101 -> if (msg.sendID == me) "你撤回了一条消息" else "${msg.senderNickname ?: ""}撤回了一条消息"
            in 1500..1599 -> "[群通知]"
            else -> "[消息]"
        }
        // 群聊里别人发的消息带上发送者昵称
        val sender = msg.senderNickname
        // Prefixes the sender only for group messages below content type 1000 sent by someone else
        // with a nickname, e.g. "Tom: hi"; notices and own messages show the bare text.
        return if (info.conversationType == 3 && msg.contentType < 1000 && msg.sendID != me && !sender.isNullOrEmpty()) "$sender: $text" else text
    }

    /**
     * Non-positive times give an empty string. Days are compared by day-of-year within the same
     * year: today shows the time, one day back returns "昨天" directly, other days this year show
     * month-day, and other years show the full date, so a message from the last day of the
     * previous year shows the full date.
     */
    private fun formatTime(time: Long): String {
        if (time <= 0) return ""
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = time }
        val sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
        val dayDiff = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
        val pattern = when {
            sameYear && dayDiff == 0 -> "HH:mm"
            sameYear && dayDiff == 1 -> return "昨天"
            sameYear -> "MM-dd"
            else -> "yyyy-MM-dd"
        }
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))
    }
}
