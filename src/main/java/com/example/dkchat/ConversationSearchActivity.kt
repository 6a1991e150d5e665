/*
 * Implements message search inside one conversation: the conversation id comes from the intent,
 * and pages of local messages are loaded either by the typed keyword or by a single content-type
 * tag, then shown through a ConversationSearchAdapter that wraps backingList. Every input change
 * (text edit, tag tap, pull-to-refresh, first launch) goes through refreshCurrent(reset = true).
 * That call bumps searchGeneration, clears paging state and seenKeys, and hands off to
 * loadKeywordPage or loadTypePage. Scrolling near the end calls loadNextPage, both loaders share
 * seenKeys for deduplication, and each drops callbacks from an older generation. In multi-select
 * mode the chosen messages go to ForwardMessageActivity through ForwardMessageListHolder, and
 * forwardLauncher reports the outcome back.
 */
package com.example.dkchat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.dkchat.forward.ForwardMessageActivity
import com.example.dkchat.forward.ForwardMessageListHolder
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.SearchResult

import java.util.Locale

/**
 * Holds all search, paging and selection state; every callback that touches this state runs on the
 * UI thread.
 */
class ConversationSearchActivity : AppCompatActivity() {
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var tagFile: TextView
    private lateinit var tagImage: TextView
    private lateinit var tagVideo: TextView
    private lateinit var tagAudio: TextView
    private lateinit var btnMultiSelect: TextView
    private lateinit var batchOperationContainer: View
    private lateinit var btnBatchDelete: TextView
    private lateinit var btnBatchForward: TextView
    private lateinit var adapter: ConversationSearchAdapter
    /**
     * Passed to the adapter once at construction; the activity never writes to it directly and
     * changes the list only through adapter.updateMessages and appendMessages.
     */
    private val backingList = mutableListOf<Message>()

    /**
     * Read from the "conversation_id" extra; when it is null or empty both loaders only clear the
     * refresh indicators and load nothing.
     */
    private var conversationId: String? = null
    /**
     * Null means no tag is selected; otherwise one of 105/102/104/103 set by the tags. In keyword
     * mode it also narrows the requested message types.
     */
    private var selectedTypeFilter: Int? = null
    private var isMultiSelectMode = false

    // 分页数据（基于返回数量递增页码）
    private var keywordPageIndex = 1
    /**
     * Page index for type mode; loadTypePage requests page 1 on reset regardless of this value and
     * stores the next page here only after a full page.
     */
    private var typePageIndex = 1
    /**
     * Both loaders use this as the page size and as the "more pages" threshold: a raw result of
     * 200 or more counts as full, while 150 marks the last page.
     */
    private val keywordPageSize = 200
    private var keywordHasMore = false
    /**
     * Guards against overlapping keyword requests, because onScrolled can call loadNextPage many
     * times during one fling.
     */
    private var keywordLoading = false
    private var typeHasMore = false
    private var typeLoading = false
    /**
     * Keys from msgKey for every message received since the last reset, shared by both modes and
     * cleared only in refreshCurrent(reset = true).
     */
    private val seenKeys = mutableSetOf<String>()
    // Bumped on every reset; results from requests started before it are ignored.
    private var searchGeneration = 0

    // 下拉刷新/加载更多
    private var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * Footer spinner shown only for non-reset page loads; pull-to-refresh uses swipeRefresh's own
     * indicator instead.
     */
    private var loadMoreProgress: View? = null

    // 转发结果
    private val forwardLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Missing data or extras fall back to zero counts and false, so a result without
            // extras still shows a toast.
            val successCount = result.data?.getIntExtra("result_success_count", 0) ?: 0
            val failCount = result.data?.getIntExtra("result_fail_count", 0) ?: 0
            val forwardedToCurrent = result.data?.getBooleanExtra("result_forwarded_to_current", false) ?: false
            // With 3 successes and 1 failure this shows both counts; with 0 failures it shows only
            // the success total.
            val msg = if (failCount > 0) "转发完成：成功 $successCount，失败 $failCount" else "转发成功，共 $successCount 条"
            ToastUtils.showToast(this, msg)
            // When the forward targeted this same conversation, events are posted through
            // ConversationEvents. Any exception there is swallowed, so the toast and the exit from
            // multi-select still happen.
            if (forwardedToCurrent) {
                try {
                    ConversationEvents.setPreviewResult("forward_refresh", null)
                    ConversationEvents.setPreviewSendCompleted(true)
                } catch (_: Exception) {}
            }
        }
        // Runs for every result code, cancel included, so returning from the forward screen always
        // leaves multi-select mode.
        if (isMultiSelectMode) toggleMultiSelectMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the favourite-message layout; the optional views (subtitle, empty view) are
        // looked up nullable so that their absence does not fail.
        setContentView(R.layout.activity_favorite_message)

        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        recyclerView = findViewById(R.id.recyclerView)
        etSearch = findViewById(R.id.etSearch)
        tagFile = findViewById(R.id.tagFile)
        tagImage = findViewById(R.id.tagImage)
        tagVideo = findViewById(R.id.tagVideo)
        tagAudio = findViewById(R.id.tagAudio)
        btnMultiSelect = findViewById(R.id.btnMultiSelect)
        batchOperationContainer = findViewById(R.id.batchOperationContainer)
        btnBatchDelete = findViewById(R.id.btnBatchDelete)
        btnBatchForward = findViewById(R.id.btnBatchForward)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        loadMoreProgress = findViewById(R.id.loadMoreProgress)

        tvTitle.text = "消息搜索"
        // The subtitle is optional in the layout, so the nullable lookup skips it silently when it
        // is missing.
        findViewById<TextView?>(R.id.tvSubtitle)?.apply {
            text = "支持搜索: 文字消息/@消息/引用消息"
            visibility = View.VISIBLE
        }

        btnBack.setOnClickListener { finish() }
        // Read before the adapter is built, so the adapter receives the same id that both loaders
        // use.
        conversationId = intent.getStringExtra("conversation_id")

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The selection listener keeps the batch bar and forward button in sync with each
        // selection change.
        adapter = ConversationSearchAdapter(backingList).apply {
            setConversationId(conversationId)
            setOnSelectionChangedListener { updateBatchOperationVisibility() }
        }
        recyclerView.adapter = adapter

        // Each tag calls setTypeFilter, which toggles: tapping the active tag clears the filter.
        tagFile.setOnClickListener { setTypeFilter(105) }
        tagImage.setOnClickListener { setTypeFilter(102) }
        tagVideo.setOnClickListener { setTypeFilter(104) }
        tagAudio.setOnClickListener { setTypeFilter(103) }
        updateTagUI()

        btnMultiSelect.setOnClickListener { toggleMultiSelectMode() }

        // 隐藏批量删除
        btnBatchDelete.visibility = View.GONE

        btnBatchForward.setOnClickListener { handleBatchForward() }

        // 下拉刷新/滚动到底部加载更多
        swipeRefresh?.isEnabled = true
        swipeRefresh?.setOnRefreshListener { refreshCurrent(reset = true) }
        // Loads more only on downward scrolls once the last visible row is within 5 of the end.
        // With 200 items, for example, that means at position 195 or later. The loading flags keep
        // repeated calls from starting duplicate requests.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                val total = adapter.itemCount
                if (total <= 0) return
                val lastVisible = lm.findLastVisibleItemPosition()
                if (lastVisible >= total - 5) {
                    loadNextPage()
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Both branches reset. An empty keyword switches to type mode when a tag is
                // selected; otherwise the keyword loader runs with no keyword and keeps every
                // returned message.
                val keyword = s?.toString()?.trim() ?: ""
                if (keyword.isEmpty()) {
                    adapter.setHighlightKeyword("")
                    refreshCurrent(reset = true)
                } else {
                    adapter.setHighlightKeyword(keyword)
                    refreshCurrent(reset = true)
                }
            }
        })

        // Opens the keyboard on the search field immediately; SHOW_IMPLICIT lets the system
        // decline.
        etSearch.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT)

        // The first load has empty text and no tag, so it runs the keyword loader with the default
        // type list.
        refreshCurrent(reset = true)
    }

    /**
     * Must run after every adapter change; it is called on reset and at the end of each load
     * callback.
     */
    private fun updateEmptyView() {
        val emptyView = findViewById<View?>(R.id.emptyView) ?: return
        emptyView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * Leaving the mode also hides the batch bar and clears the adapter's selection, so a later
     * entry starts empty.
     */
    private fun toggleMultiSelectMode() {
        isMultiSelectMode = !isMultiSelectMode
        if (isMultiSelectMode) {
            btnMultiSelect.text = "退出多选"
            adapter.setMultiSelectMode(true)
        } else {
            btnMultiSelect.text = "多选"
            adapter.setMultiSelectMode(false)
            batchOperationContainer.visibility = View.GONE
            adapter.clearSelection()
        }
    }

    /**
     * A message is forwardable unless its contentType is 103 and someone else sent it. A selection
     * holding only others' 103 messages hides the forward button, while one forwardable message
     * shows it with the full selected count.
     */
    private fun updateBatchOperationVisibility() {
        val selected = adapter.getSelectedMessages()
        batchOperationContainer.visibility = if (selected.isNotEmpty()) View.VISIBLE else View.GONE
        val currentUserId = OpenIMInitializer.getLoginUserID()
        val canForward = selected.any { msg -> !(msg.contentType == 103 && msg.sendID != currentUserId) }
        btnBatchForward.visibility = if (canForward) View.VISIBLE else View.GONE
        btnBatchForward.text = "批量转发(${selected.size})"
        btnBatchForward.isEnabled = canForward && selected.isNotEmpty()
    }

    /**
     * Applies the same forwardability rule as updateBatchOperationVisibility. If nothing remains,
     * it shows a toast and exits multi-select; otherwise the list is stored in the holder and only
     * its id travels in the intent. Exceptions are swallowed, so in that case nothing launches.
     */
    private fun handleBatchForward() {
        val currentUserId = OpenIMInitializer.getLoginUserID()
        val selectedMessages = adapter.getSelectedMessages()
        val filtered = selectedMessages.filter { msg -> !(msg.contentType == 103 && msg.sendID != currentUserId) }
        if (filtered.isEmpty()) {
            Toast.makeText(this, "选中的消息均为语音，已跳过", Toast.LENGTH_SHORT).show()
            toggleMultiSelectMode()
            return
        }
        try {
            val holderId = ForwardMessageListHolder.put(filtered)
            val intent = Intent(this, ForwardMessageActivity::class.java)
            intent.putExtra("forward_multi_holder_id", holderId)
            forwardLauncher.launch(intent)
        } catch (_: Exception) {
        }
    }

    // 秒级时间戳换算为毫秒
    private fun sortTimestamp(m: Message?): Long {
        // Values below 10^10 are treated as seconds and scaled, so 1_700_000_000 becomes
        // 1_700_000_000_000, while millisecond values pass unchanged. A null message or a null
        // sendTime becomes 0 and sorts last.
        val raw = m?.sendTime ?: 0L
        return if (raw < 10_000_000_000L) raw * 1000 else raw
    }

    /**
     * Newest first; sortedByDescending is stable, so messages with equal timestamps keep the order
     * the search returned them in.
     */
    private fun sortedByTimeDesc(list: List<Message>): List<Message> {
        return list.sortedByDescending { sortTimestamp(it) }
    }

    /**
     * 用 clientMsgID 做稳定去重键
     */
    private fun msgKey(m: Message): String {
        // Only a null clientMsgID triggers the fallback "sendID:sendTime" (for example "A:5"); an
        // empty id is used as the key as it is.
        val clientId = m.clientMsgID
        return if (clientId == null) {
            "${m.sendID}:${m.sendTime}"
        } else {
            clientId
        }
    }

    /**
     * Any non-empty trimmed text selects keyword mode, even when a tag is also selected.
     */
    private fun isKeywordMode(): Boolean {
        val q = etSearch.text?.toString()?.trim() ?: ""
        return q.isNotEmpty()
    }

    /**
     * Type mode needs both empty text and a selected tag; empty text with no tag falls through to
     * the keyword loader.
     */
    private fun isTypeMode(): Boolean {
        val q = etSearch.text?.toString()?.trim() ?: ""
        return q.isEmpty() && selectedTypeFilter != null
    }

    private fun setLoadMoreVisible(visible: Boolean) {
        loadMoreProgress?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Called on every finish path, including early returns, so neither indicator stays on.
     */
    private fun finishRefreshUi() {
        swipeRefresh?.isRefreshing = false
        setLoadMoreVisible(false)
    }

    /**
     * 按当前模式加载（reset 时清空并从第一页开始）
     */
    private fun refreshCurrent(reset: Boolean) {
        // Bumping the generation makes in-flight callbacks discard their results. Clearing the
        // loading flags lets the new request start even if an older one has not returned.
        if (reset) {
            searchGeneration++
            keywordLoading = false
            keywordHasMore = false
            keywordPageIndex = 1
            typeLoading = false
            typeHasMore = false
            typePageIndex = 1
            seenKeys.clear()
            adapter.updateMessages(emptyList())
            updateEmptyView()
        }

        // Type mode already implies a non-null filter, so the elvis return only re-checks it
        // before loading.
        if (isTypeMode()) {
            selectedTypeFilter ?: return
            loadTypePage(reset = reset)
        } else {
            loadKeywordPage(reset = reset)
        }
    }

    /**
     * Continues only the active mode and only when its last page was full; otherwise it does
     * nothing.
     */
    private fun loadNextPage() {
        if (isTypeMode()) {
            if (typeHasMore) loadTypePage(reset = false)
            return
        }
        if (keywordHasMore) loadKeywordPage(reset = false)
    }

    /**
     * 按会话调用 searchLocalMessages，支持关键词+类型过滤
     */
    private fun loadKeywordPage(reset: Boolean) {
        // A request already in flight blocks both resets and next pages for this loader until its
        // callback clears the flag.
        if (keywordLoading) return
        // A non-reset call stops once no more pages exist, except while the index is still 1.
        if (!reset && !keywordHasMore && keywordPageIndex != 1) return

        // A missing or empty id ends the refresh UI without a request, leaving keywordLoading
        // false.
        val cid = conversationId?.takeIf { it.isNotEmpty() } ?: run {
            finishRefreshUi()
            return
        }

        // Captured at request time, so the local filter uses the text as it was when this page was
        // requested.
        val keyword = etSearch.text?.toString()?.trim() ?: ""
        keywordLoading = true
        if (!reset) setLoadMoreVisible(true)
        // Snapshot compared in both callbacks; any reset in between makes this response a no-op.
        val gen = searchGeneration

        // 类型标签的 filterType（FILE=105, AUDIO=103, VIDEO=104, IMAGE=102）
        val contentTypes = selectedTypeFilter?.let { listOf(it) }
            ?: listOf(101, 106, 114)

        // The type list is the selected tag alone, or 101, 106 and 114 when no tag is set; the
        // page index and page size are passed at the end.
        OpenIMInitializer.searchLocalMessages(
            object : OnBase<SearchResult> {
                override fun onError(code: Int, error: String?) {
                    runOnUiThread {
                        if (gen != searchGeneration) return@runOnUiThread
                        keywordLoading = false
                        keywordHasMore = false
                        finishRefreshUi()
                        updateEmptyView()
                    }
                }

                // Flattening and sorting run on the callback's thread before switching to the UI
                // thread. A malformed item stops the flattening at the exception, keeping what was
                // collected so far.
                override fun onSuccess(data: SearchResult?) {
                    val raw = mutableListOf<Message>()
                    try {
                        data?.searchResultItems?.forEach { item ->
                            item?.messageList?.forEach { msg ->
                                if (msg != null) raw.add(msg)
                            }
                        }
                    } catch (_: Exception) {}

                    val sorted = sortedByTimeDesc(raw)

                    runOnUiThread {
                        // Stale responses are dropped before seenKeys is touched, so they do not
                        // block messages from the newer search.
                        if (gen != searchGeneration) return@runOnUiThread
                        val deduped = mutableListOf<Message>()
                        // Keys are recorded even for messages the keyword filter then drops, so
                        // the same message is skipped on later pages too.
                        sorted.forEach { m ->
                            val key = msgKey(m)
                            if (seenKeys.add(key)) deduped.add(m)
                        }

                        // 关键词匹配（text/@text/quote）
                        val filtered = mutableListOf<Message>()
                        deduped.forEach { m ->
                            if (keyword.isNotEmpty()) {
                                if (matchesKeyword(m, keyword)) filtered.add(m)
                            } else {
                                // 无关键词：直接添加
                                filtered.add(m)
                            }
                        }

                        // A reset replaces the list and a next page appends to it; the list was
                        // already emptied in refreshCurrent.
                        if (reset) adapter.updateMessages(filtered) else adapter.appendMessages(filtered)

                        // 基于返回数量递增页码
                        keywordHasMore = raw.size >= keywordPageSize
                        // The check uses the raw count, not the filtered one: 200 raw results with
                        // only 3 matches still set hasMore and advance the index to 2.
                        if (keywordHasMore) keywordPageIndex += 1

                        // Cleared only inside the UI callback, after the adapter update, so scroll
                        // events in between cannot start an overlapping request.
                        keywordLoading = false
                        finishRefreshUi()
                        updateEmptyView()
                    }
                }
            },
            cid, null, 0, null,
            contentTypes,           // messageTypeList
            0,                      // searchTimePosition
            0,                      // searchTimePeriod
            keywordPageIndex, keywordPageSize
        )
    }

    /**
     * Requests only the selected type and applies no keyword filter.
     */
    private fun loadTypePage(reset: Boolean) {
        if (typeLoading) return
        // A non-reset call stops once the last page was short, except while still on page 1.
        if (!reset && !typeHasMore && typePageIndex > 1) return

        val cid = conversationId
        val tp = selectedTypeFilter
        // Without an id or tag nothing is requested and the loading flag stays clear.
        if (cid.isNullOrEmpty() || tp == null) {
            finishRefreshUi()
            return
        }

        typeLoading = true
        if (!reset) setLoadMoreVisible(true)
        val gen = searchGeneration
        // A reset always asks for page 1; otherwise it continues from the stored index.
        val currentPage = if (reset) 1 else typePageIndex

        OpenIMInitializer.searchLocalMessages(
            object : OnBase<SearchResult> {
                override fun onError(code: Int, error: String?) {
                    runOnUiThread {
                        if (gen != searchGeneration) return@runOnUiThread
                        typeLoading = false
                        typeHasMore = false
                        finishRefreshUi()
                        updateEmptyView()
                    }
                }

                override fun onSuccess(data: SearchResult?) {
                    val raw = mutableListOf<Message>()
                    try {
                        data?.searchResultItems?.forEach { item ->
                            item?.messageList?.forEach { msg ->
                                if (msg != null) raw.add(msg)
                            }
                        }
                    } catch (_: Exception) {}

                    // Keeps only messages of exactly the requested type before sorting.
                    val typeOnly = raw.filter { it.contentType == tp }
                    val sorted = sortedByTimeDesc(typeOnly)

                    runOnUiThread {
                        if (gen != searchGeneration) return@runOnUiThread
                        val deduped = mutableListOf<Message>()
                        sorted.forEach { m ->
                            val key = msgKey(m)
                            if (seenKeys.add(key)) deduped.add(m)
                        }

                        if (reset) adapter.updateMessages(deduped) else adapter.appendMessages(deduped)

                        // A full raw page sets the next page to currentPage + 1; a short page
                        // leaves the index as it is.
                        typeHasMore = raw.size >= keywordPageSize
                        if (typeHasMore) typePageIndex = currentPage + 1

                        typeLoading = false
                        finishRefreshUi()
                        updateEmptyView()
                        // When a full page adds nothing new, the next page is requested at once;
                        // typeLoading was just cleared, so the guard passes. This chains until a
                        // page adds messages or a short page arrives.
                        if (deduped.isEmpty() && typeHasMore) {
                            loadTypePage(reset = false)
                        }
                    }
                }
            },
            cid, null, 0, null,
            listOf(tp),
            0, 0,
            currentPage, keywordPageSize
        )
    }

    /**
     * Case-insensitive using Locale.ROOT: "Hello" matches "say hELLo". An empty keyword always
     * matches, and a message with no searchable text matches only that.
     */
    private fun matchesKeyword(m: Message, keyword: String): Boolean {
        val q = keyword.lowercase(Locale.ROOT)
        val text = searchableText(m).lowercase(Locale.ROOT)
        return if (q.isNotEmpty()) text.contains(q) else true
    }

    /**
     * 提取消息中第一个非空的文字内容
     * 用于搜索匹配
     */
    private fun searchableText(m: Message): String {
        // 1. textElem.content
        try {
            // First source, the plain text element; an empty or null content falls through to the
            // next step.
            val textElem = m.textElem
            val content = textElem?.content
            if (!content.isNullOrEmpty()) return content
        } catch (_: Exception) {}

        // 2. text 反射
        try {
            // getDeclaredField looks only at fields declared on the runtime class itself, and a
            // missing field throws and falls through to step 3.
            val f = m.javaClass.getDeclaredField("text")
            f.isAccessible = true
            val v = f.get(m)
            if (v is String && v.isNotEmpty()) return v
        } catch (_: Exception) {}

        // 3. 引用消息 quoteElem.quoteMessage.textElem.content
        try {
            // Any exception in this block ends all of step 3, including the fallback to the quoted
            // message's text field.
            val quoteElemField = m.javaClass.getDeclaredField("quoteElem")
            quoteElemField.isAccessible = true
            val quoteElem = quoteElemField.get(m)
            if (quoteElem != null) {
                val quoteMsgField = quoteElem.javaClass.getDeclaredField("quoteMessage")
                quoteMsgField.isAccessible = true
                val quoteMsg = quoteMsgField.get(quoteElem)
                if (quoteMsg != null) {
                    // 通过 quoteMessage 的 textElem 获取引用内容
                    val quoteTextElemField = quoteMsg.javaClass.getDeclaredField("textElem")
                    quoteTextElemField.isAccessible = true
                    val quoteTextElem = quoteTextElemField.get(quoteMsg)
                    if (quoteTextElem != null) {
                        val contentField = quoteTextElem.javaClass.getDeclaredField("content")
                        contentField.isAccessible = true
                        val content = contentField.get(quoteTextElem) as? String
                        if (!content.isNullOrEmpty()) return content
                    }
                    // 降级：尝试直接获取 text 字段
                    val directTextField = quoteMsg.javaClass.getDeclaredField("text")
                    directTextField.isAccessible = true
                    val directText = directTextField.get(quoteMsg) as? String
                    if (!directText.isNullOrEmpty()) return directText
                }
            }
        } catch (_: Exception) {}

        // 4. 艾特消息 atTextElem.text 或 atTextElem.quoteMessage
        try {
            // The same pattern for the @ element: first its own text, then its quoteMessage's
            // textElem.content, then that message's text.
            val atTextElemField = m.javaClass.getDeclaredField("atTextElem")
            atTextElemField.isAccessible = true
            val atTextElem = atTextElemField.get(m)
            if (atTextElem != null) {
                val textField = atTextElem.javaClass.getDeclaredField("text")
                textField.isAccessible = true
                val atText = textField.get(atTextElem) as? String
                if (!atText.isNullOrEmpty()) return atText
                // 降级：从引用消息中获取
                val quoteMsgField = atTextElem.javaClass.getDeclaredField("quoteMessage")
                quoteMsgField.isAccessible = true
                val quoteMsg = quoteMsgField.get(atTextElem)
                if (quoteMsg != null) {
                    val quoteTextElemField = quoteMsg.javaClass.getDeclaredField("textElem")
                    quoteTextElemField.isAccessible = true
                    val quoteTextElem = quoteTextElemField.get(quoteMsg)
                    if (quoteTextElem != null) {
                        val contentField = quoteTextElem.javaClass.getDeclaredField("content")
                        contentField.isAccessible = true
                        val content = contentField.get(quoteTextElem) as? String
                        if (!content.isNullOrEmpty()) return content
                    }
                    val directTextField = quoteMsg.javaClass.getDeclaredField("text")
                    directTextField.isAccessible = true
                    val directText = directTextField.get(quoteMsg) as? String
                    if (!directText.isNullOrEmpty()) return directText
                }
            }
        } catch (_: Exception) {}

        // Reached when every step finds nothing, so any non-empty keyword rejects the message.
        return ""
    }

    /**
     * Toggles the tag: with image (102) selected, tapping it again clears the filter, while
     * tapping file replaces it with 105. The highlight and a full reset follow either way.
     */
    private fun setTypeFilter(type: Int) {
        selectedTypeFilter = if (selectedTypeFilter == type) null else type
        updateTagUI()
        refreshCurrent(reset = true)
    }

    private fun updateTagUI() {
        // At most one tag is highlighted, because each one compares against the single
        // selectedTypeFilter.
        val selectedColor = Color.parseColor("#6E5CE6")
        val unselectedColor = Color.parseColor("#666666")

        // The selected tag becomes accent-coloured and bold; every other tag goes back to grey and
        // normal weight.
        tagFile.setTextColor(if (selectedTypeFilter == 105) selectedColor else unselectedColor)
        tagFile.setTypeface(null, if (selectedTypeFilter == 105) Typeface.BOLD else Typeface.NORMAL)

        tagImage.setTextColor(if (selectedTypeFilter == 102) selectedColor else unselectedColor)
        tagImage.setTypeface(null, if (selectedTypeFilter == 102) Typeface.BOLD else Typeface.NORMAL)

        tagVideo.setTextColor(if (selectedTypeFilter == 104) selectedColor else unselectedColor)
        tagVideo.setTypeface(null, if (selectedTypeFilter == 104) Typeface.BOLD else Typeface.NORMAL)

        tagAudio.setTextColor(if (selectedTypeFilter == 103) selectedColor else unselectedColor)
        tagAudio.setTypeface(null, if (selectedTypeFilter == 103) Typeface.BOLD else Typeface.NORMAL)
    }
}
