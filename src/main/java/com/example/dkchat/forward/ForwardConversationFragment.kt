/*
 * Shows the user's conversations so they can pick forward targets. The list can be filtered by a
 * search text, and picks can be single or multiple. A successful load fills the full list; the
 * search text then narrows it into the adapter. Chosen conversation IDs live in selectedIDs, which
 * is copied into the adapter after every change, followed by a redraw of only the affected rows
 * and a call to onSelectionChanged. In multi-select mode, one-to-one chats (type 1 with a userID)
 * are reported to the hosting ForwardMessageActivity, whose combined count caps additions at 10.
 * autoSelectSingleChat and autoDeselectSingleChat let outside code change the selection by user
 * ID.
 */
package com.example.dkchat.forward

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.R
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

class ForwardConversationFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    /**
     * Kept here so an ID set before the view exists still reaches the adapter once onViewCreated
     * builds it.
     */
    private var currentConversationId: String? = null

    /**
     * Holds conversation IDs, not positions, so a selection survives filtering and reloads; after
     * a single-mode click it holds exactly one ID.
     */
    private val selectedIDs = mutableSetOf<String>()
    /**
     * Read on every click, so changing it keeps the current picks; the next single-mode click then
     * clears them all.
     */
    private var multiSelectEnabled: Boolean = false
    var onSelectionChanged: (() -> Unit)? = null

    /**
     * The full list from the last successful load; selection lookups search this rather than the
     * filtered rows.
     */
    private val items = mutableListOf<ConversationInfo>()
    private var filterQuery: String = ""
    private lateinit var adapter: ForwardConversationAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_forward_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        progressBar = view.findViewById(R.id.progressBar)
        tvEmpty = view.findViewById(R.id.tvEmpty)

        // 绑定搜索框
        val etSearch = view.findViewById<EditText>(R.id.etSearch)
        // The search box is optional; without it the full list is always shown.
        etSearch?.let {
            it.hint = "搜索会话"
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Trimmed, so "  ab " filters as "ab" and whitespace alone shows everything.
                    filterQuery = s?.toString()?.trim().orEmpty()
                    applyFilterAndUpdate()
                }
            })
        }

        // The callback returns whether the click took effect; false only when the multi-select
        // limit refuses it.
        adapter = ForwardConversationAdapter { info ->
            if (!multiSelectEnabled) {
                // 单选
                val prev = selectedIDs.firstOrNull()
                // The previous ID is read before clearing so its row can be redrawn unselected.
                // Single mode skips the limit check and does not notify the activity.
                selectedIDs.clear()
                selectedIDs.add(info.conversationID)
                // 统一数据源更新：直接设置新的选中ID集合
                adapter.setSelectedIDs(selectedIDs)

                // positionOf returns -1 for rows hidden by the filter, and those are not redrawn.
                val curIdx = adapter.positionOf(info.conversationID)
                if (curIdx != -1) adapter.notifyItemChanged(curIdx)
                if (prev != null) {
                    val prevIdx = adapter.positionOf(prev)
                    if (prevIdx != -1) adapter.notifyItemChanged(prevIdx)
                }
                onSelectionChanged?.invoke()
                true
            } else {
                val id = info.conversationID
                // A refused add leaves the set, the adapter and the listener untouched.
                val accepted = toggleSelection(id)
                if (accepted) {
                    // 统一数据源更新：直接设置新的选中ID集合
                    adapter.setSelectedIDs(selectedIDs)

                    val idx = adapter.positionOf(id)
                    if (idx != -1) {
                        adapter.notifyItemChanged(idx)
                    }
                    onSelectionChanged?.invoke()
                }
                accepted
            }
        }
        adapter.setCurrentConversationId(currentConversationId)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        loadData()
    }

    /**
     * Affects only later clicks.
     */
    fun setMultiSelectEnabled(multi: Boolean) {
        multiSelectEnabled = multi
    }

    /**
     * Filters the full list, so picks hidden by the current search are still returned, in load
     * order; IDs absent from the latest load are dropped.
     */
    fun getSelectedItems(): List<ConversationInfo> {
        val ids = selectedIDs.toSet()
        return items.filter { ids.contains(it.conversationID) }
    }

    /**
     * Returns true when the ID was added or removed; only an add can fail.
     */
    private fun toggleSelection(conversationId: String): Boolean {
        val conv = items.firstOrNull { it.conversationID == conversationId }

        // 获取ForwardMessageActivity来访问统一的选中数据源
        val activity = getActivity() as? ForwardMessageActivity

        // Removal is always accepted, even at the limit.
        return if (selectedIDs.contains(conversationId)) {
            selectedIDs.remove(conversationId)

            // 如果是单聊会话，通知Activity更新统一数据源
            if (conv != null && conv.conversationType == 1 && !conv.userID.isNullOrEmpty()) {
                activity?.onSingleChatDeselected(conv.userID!!)
            }
            true
        } else {
            // 在添加前检查是否超过10个限制
            if (activity != null) {
                val currentCount = activity.getTotalSelectedCount()

                if (conv != null && conv.conversationType == 1 && !conv.userID.isNullOrEmpty()) {
                    // 检查是否已经有相同userID的单聊被选中
                    val alreadySelected = activity.getSelectedFriends().any {
                        it.friendUser.userID == conv.userID
                    }
                    // The count comes from the activity, so the cap of 10 is shared with its other
                    // picks; with 10 already counted, an 11th is refused for any conversation
                    // type.
                    if (currentCount >= 10) {
                        ToastUtils.showToast(activity, "最多只能选择10个会话/好友")
                        return false
                    }
                } else {
                    // 群聊或其他类型会话，检查总数
                    if (currentCount >= 10) {
                        ToastUtils.showToast(activity, "最多只能选择10个会话/好友")
                        return false
                    }
                }
            }

            // The ID is added before the activity is notified, so both agree once this returns.
            selectedIDs.add(conversationId)

            // 如果是单聊会话，通知Activity更新统一数据源
            if (conv != null && conv.conversationType == 1 && !conv.userID.isNullOrEmpty()) {
                activity?.onSingleChatSelected(conv.userID!!)
            }
            true
        }
    }

    /**
     * Shows the spinner and hides the empty text until the callback reports back.
     */
    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        OpenIMInitializer.getAllConversationList(object : OnBase<List<ConversationInfo>> {
            override fun onError(code: Int, error: String?) {
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "加载会话失败"
                FileLogger.e("ForwardConv", "加载会话失败: $code $error")
            }

            override fun onSuccess(data: List<ConversationInfo>) {
                progressBar.visibility = View.GONE
                // The items are replaced, but selectedIDs is left as it was, so picks from an
                // earlier load persist.
                items.clear()
                items.addAll(data)
                FileLogger.d("ForwardConv", "加载到 ${data.size} 个会话")
                data.forEach { conv ->
                    FileLogger.d("ForwardConv", "会话: ID=${conv.conversationID}, 类型=${conv.conversationType}, userID=${conv.userID}, groupID=${conv.groupID}, 显示名=${conv.showName}")
                }
                // The current search text is reapplied to the fresh data.
                applyFilterAndUpdate()
                // Emptiness is judged on the full list, so a search with no matches shows no empty
                // text.
                tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                tvEmpty.text = "暂无会话"
            }
        })
    }

    /**
     * Swallows any exception thrown synchronously by loadData, such as touching the lateinit views
     * before onViewCreated.
     */
    fun reload() {
        try {
            loadData()
        } catch (_: Exception) { }
    }

    /**
     * Works before or after view creation; the stored value is pushed to the adapter in
     * onViewCreated.
     */
    fun setCurrentConversationId(id: String?) {
        currentConversationId = id
        if (::adapter.isInitialized) {
            adapter.setCurrentConversationId(id)
        }
    }

    /**
     * The adapter is created in onViewCreated, so an early search change is ignored until then.
     */
    private fun applyFilterAndUpdate() {
        // 避免在视图尚未初始化时访问持有者
        if (!::adapter.isInitialized) return
        val q = filterQuery
        // Case-insensitive substring match on showName or conversationID; for example "ab" matches
        // a showName of "Abc".
        val filtered = if (q.isBlank()) {
            items
        } else {
            val lower = q.lowercase()
            items.filter { conv ->
                val name = conv.showName?.lowercase() ?: ""
                val id = conv.conversationID?.lowercase() ?: ""
                name.contains(lower) || id.contains(lower)
            }
        }
        adapter.setItems(filtered)
    }

    /**
     * 自动选中指定好友的单聊会话
     */
    fun autoSelectSingleChat(userID: String) {
        // Logs the incoming user ID before searching the full list for that user's one-to-one
        // chat.
        com.example.dkchat.utils.FileLogger.d("ForwardConv", "autoSelectSingleChat 被调用: $userID")
        // 查找单聊会话时，先检查userID字段，再检查会话ID
        val conv = items.firstOrNull { conv ->
            conv.conversationType == 1 && conv.userID == userID
        } ?: items.firstOrNull { conv ->
            // 按userID未找到时，尝试从 si_userID1_userID2 格式的会话ID中解析
            conv.conversationType == 1 && conv.conversationID?.let { convId ->
                if (convId.startsWith("si_")) {
                    // "si_u1_u2" splits into ["si","u1","u2"]; an ID containing extra underscores
                    // gives more than 3 parts and never matches here.
                    val parts = convId.split("_")
                    if (parts.size == 3) {
                        parts[1] == userID || parts[2] == userID
                    } else {
                        false
                    }
                } else {
                    false
                }
            } ?: false
        }
        com.example.dkchat.utils.FileLogger.d("ForwardConv", "找到的单聊会话: ${conv?.conversationID}, 已选中: ${conv?.conversationID?.let { selectedIDs.contains(it) }}")
        // Acts only when a chat is found and is not yet selected. multiSelectEnabled is not
        // consulted, and the activity is not notified back.
        if (conv != null && !selectedIDs.contains(conv.conversationID)) {
            // 检查总选择数量限制
            val activity = getActivity() as? com.example.dkchat.forward.ForwardMessageActivity
            // The elvis binds before >=, so a missing activity counts as 0 and never blocks.
            if (activity?.getTotalSelectedCount() ?: 0 >= 10) {
                com.example.dkchat.utils.FileLogger.d("ForwardConv", "已达到最大选择数量，无法自动选中单聊会话")
                return
            }

            // The set is updated even when there is no adapter yet.
            selectedIDs.add(conv.conversationID)
            com.example.dkchat.utils.FileLogger.d("ForwardConv", "添加到选中列表: ${conv.conversationID}")
            // 只有在adapter初始化后才更新UI
            if (::adapter.isInitialized) {
                // 统一数据源更新：直接设置新的选中ID集合
                adapter.setSelectedIDs(selectedIDs)

                // The selected row is redrawn only if the current filter shows it.
                val idx = adapter.positionOf(conv.conversationID)
                if (idx != -1) {
                    adapter.notifyItemChanged(idx)
                    com.example.dkchat.utils.FileLogger.d("ForwardConv", "刷新UI项位置: $idx")
                }
                com.example.dkchat.utils.FileLogger.d("ForwardConv", "更新adapter选中状态")
            } else {
                com.example.dkchat.utils.FileLogger.d("ForwardConv", "adapter未初始化，跳过更新")
            }
            // Called whether or not the adapter existed.
            onSelectionChanged?.invoke()
        }
    }

    /**
     * 自动取消选中指定好友的单聊会话
     */
    fun autoDeselectSingleChat(userID: String) {
        // Logs the incoming user ID before searching the full list for that user's one-to-one
        // chat.
        com.example.dkchat.utils.FileLogger.d("ForwardConv", "autoDeselectSingleChat 被调用: $userID")
        // 查找单聊会话时，先检查userID字段，再检查会话ID
        val conv = items.firstOrNull { conv ->
            conv.conversationType == 1 && conv.userID == userID
        } ?: items.firstOrNull { conv ->
            // 按userID未找到时，尝试从 si_userID1_userID2 格式的会话ID中解析
            conv.conversationType == 1 && conv.conversationID?.let { convId ->
                if (convId.startsWith("si_")) {
                    // The same three-part "si_" parsing as in autoSelectSingleChat.
                    val parts = convId.split("_")
                    if (parts.size == 3) {
                        parts[1] == userID || parts[2] == userID
                    } else {
                        false
                    }
                } else {
                    false
                }
            } ?: false
        }
        com.example.dkchat.utils.FileLogger.d("ForwardConv", "找到的单聊会话: ${conv?.conversationID}, 已选中: ${conv?.conversationID?.let { selectedIDs.contains(it) }}")
        // Acts only when the chat is found and currently selected; there is no limit check and no
        // activity callback.
        if (conv != null && selectedIDs.contains(conv.conversationID)) {
            selectedIDs.remove(conv.conversationID)
            com.example.dkchat.utils.FileLogger.d("ForwardConv", "从选中列表移除: ${conv.conversationID}")
            // 只有在adapter初始化后才更新UI
            if (::adapter.isInitialized) {
                // 统一数据源更新：直接设置新的选中ID集合
                adapter.setSelectedIDs(selectedIDs)

                // The deselected row is redrawn only if the current filter shows it.
                val idx = adapter.positionOf(conv.conversationID)
                if (idx != -1) {
                    adapter.notifyItemChanged(idx)
                    com.example.dkchat.utils.FileLogger.d("ForwardConv", "刷新UI项位置: $idx")
                }
                com.example.dkchat.utils.FileLogger.d("ForwardConv", "更新adapter选中状态")
            } else {
                com.example.dkchat.utils.FileLogger.d("ForwardConv", "adapter未初始化，跳过更新")
            }
            // Called whether or not the adapter existed.
            onSelectionChanged?.invoke()
        }
    }
}
