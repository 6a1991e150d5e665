/*
 * Shows the user's saved favorites in a list, with keyword search, one-tap type tags, multi-select
 * and batch forwarding. The full list lives in favoriteList and the visible subset in
 * filteredList, which the adapter holds by reference. It is fetched once in onCreate and then
 * re-fetched every three seconds while the screen is resumed. Every change to the search text, the
 * selected tag or the fetched data runs through filterMessages, which rebuilds filteredList in
 * place, notifies the adapter and toggles the empty view. Selection state is read back from the
 * adapter to decide whether the batch bar and the forward button are shown.
 */
package com.example.dkchat.ui.favorite

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.R
import com.example.dkchat.api.ApiService
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.DeleteFavoriteReq
import com.example.dkchat.network.FavoriteItem
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoriteMessageActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var recyclerView: RecyclerView
    lateinit var etSearch: EditText
    private lateinit var btnMultiSelect: TextView
    private lateinit var batchOperationContainer: View
    /**
     * Flipped only by toggleMultiSelectMode, and it drives both the adapter's mode and the button
     * label.
     */
    private var isMultiSelectMode = false
    private lateinit var btnBatchDelete: TextView
    private lateinit var btnBatchForward: TextView

    private lateinit var tagFile: TextView
    private lateinit var tagImage: TextView
    private lateinit var tagVideo: TextView
    private lateinit var tagAudio: TextView
    /**
     * Holds the contentType chosen by a tag, or null when no tag is active, in which case no type
     * restriction is applied.
     */
    private var selectedTypeFilter: Int? = null

    private val apiService: ApiService = RetrofitClient.api
    /**
     * favoriteList keeps the last fetched server order, which isFavoritesChanged compares by
     * position. filteredList is the same list object the adapter was built with, so it must only
     * be cleared and refilled, never reassigned.
     */
    val favoriteList = mutableListOf<FavoriteItem>()
    val filteredList = mutableListOf<FavoriteItem>()
    lateinit var adapter: FavoriteMessageAdapter
    /**
     * Non-null only while a polling loop is running; stopPolling resets it so onResume can tell
     * whether to start a new one.
     */
    private var pollingJob: Job? = null
    private val selectedItems = mutableSetOf<Int>()
    val TAG = "FavoriteMessageActivity"

    /**
     * Receives the result of the forward screen. For example, success 3 and fail 1 give the mixed
     * message with both counts, while fail 0 gives the plain success message with 3. Missing
     * extras count as 0, and non-OK results show nothing.
     */
    private val forwardLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val successCount = result.data?.getIntExtra("result_success_count", 0) ?: 0
            val failCount = result.data?.getIntExtra("result_fail_count", 0) ?: 0
            val message = if (failCount > 0) "转发完成：成功 $successCount，失败 $failCount" else "转发成功，共 $successCount 条"
            ToastUtils.showToast(this, message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_message)

        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        recyclerView = findViewById(R.id.recyclerView)
        etSearch = findViewById(R.id.etSearch)
        btnMultiSelect = findViewById(R.id.btnMultiSelect)
        batchOperationContainer = findViewById(R.id.batchOperationContainer)
        btnBatchDelete = findViewById(R.id.btnBatchDelete)
        btnBatchForward = findViewById(R.id.btnBatchForward)

        tagFile = findViewById(R.id.tagFile)
        tagImage = findViewById(R.id.tagImage)
        tagVideo = findViewById(R.id.tagVideo)
        tagAudio = findViewById(R.id.tagAudio)

        tvTitle.text = "我的收藏"
        btnBack.setOnClickListener { finish() }

        btnMultiSelect.setOnClickListener { toggleMultiSelectMode() }
        btnBatchDelete.setOnClickListener { adapter.deleteSelectedItems(this@FavoriteMessageActivity) }
        btnBatchForward.setOnClickListener { handleBatchForward() }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter gets filteredList itself, so later in-place edits plus notifyDataSetChanged
        // are what refresh the rows.
        adapter = FavoriteMessageAdapter(filteredList)
        recyclerView.adapter = adapter

        adapter.setOnForwardIntent { intent ->
            forwardLauncher.launch(intent)
        }

        // Any change in the adapter's selection recomputes whether the batch bar and the forward
        // button are visible.
        adapter.setOnSelectionChangedListener(object : FavoriteMessageAdapter.OnSelectionChangedListener {
            override fun onSelectionChanged(selectedCount: Int) {
                updateBatchOperationVisibility()
            }
        })

        // The conversation id is optional; a missing extra reaches the adapter as null, and any
        // exception here is ignored so the screen still opens.
        try {
            val cid = intent.getStringExtra("current_conversation_id")
            adapter.setCurrentConversationId(cid)
        } catch (_: Exception) { }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Filtering runs on every edit with the trimmed text, so spaces alone count as an
            // empty query.
            override fun afterTextChanged(s: Editable?) {
                val keyword = s.toString().trim()
                filterMessages(keyword)
            }
        })

        // Each tag passes the contentType it filters on; tapping the same tag again clears it (see
        // setTypeFilter).
        tagFile.setOnClickListener { setTypeFilter(105) }
        tagImage.setOnClickListener { setTypeFilter(102) }
        tagVideo.setOnClickListener { setTypeFilter(104) }
        tagAudio.setOnClickListener { setTypeFilter(103) }

        // Both calls fetch right away: loadFavoriteList fills the list directly, and the first
        // polling pass runs without a delay.
        loadFavoriteList()
        startPolling()
    }

    override fun onResume() {
        super.onResume()
        // On first launch onCreate has already started polling, so this only restarts it after
        // onPause cleared the job.
        if (pollingJob == null) startPolling()
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopPolling()
    }

    /**
     * Fetches once on IO and applies the result on Main. A successful response with a null or
     * empty favorites list leaves both lists as they were, but the empty view is still
     * re-evaluated. Failures and exceptions are only logged.
     */
    fun loadFavoriteList() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = apiService.getFavoriteList()
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        response.body()?.data?.let { data ->
                            if (!data.favorites.isNullOrEmpty()) {
                                favoriteList.clear()
                                favoriteList.addAll(data.favorites)
                                filteredList.clear()
                                filteredList.addAll(favoriteList)
                                // The search text and tag filter are not re-applied here;
                                // filteredList becomes the full list until the next filterMessages
                                // call.
                                adapter.notifyDataSetChanged()
                            }
                        }
                        updateEmptyViewVisibility()
                    } else {
                        Log.e(TAG, "获取收藏列表失败: ${response.errorBody()?.string()}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取收藏列表异常", e)
            }
        }
    }

    // Re-fetches the list every few seconds and refreshes the view only when it changed
    private fun startPolling() {
        // Cancelling first means at most one polling loop is running at a time.
        stopPolling()
        pollingJob = lifecycleScope.launch(Dispatchers.IO) {
            val pollInterval = 3000L
            var isFirst = true

            while (isActive) {
                // The first pass fetches immediately; every later pass, including one that follows
                // a failed or unsuccessful response, waits 3000 ms first.
                if (!isFirst) delay(pollInterval)
                if (!isActive) break
                isFirst = false

                try {
                    val resp = apiService.getFavoriteList()
                    // An unsuccessful response skips this round without touching the lists.
                    if (!resp.isSuccessful) continue

                    // A missing body or data counts as an empty list, so it clears a non-empty
                    // local list.
                    val latest = resp.body()?.data?.favorites ?: emptyList()

                    withContext(Dispatchers.Main) {
                        // Only a real difference rebuilds the lists, and the current search text
                        // is re-applied so polling does not undo the user's filter.
                        if (isFavoritesChanged(latest)) {
                            favoriteList.clear()
                            favoriteList.addAll(latest)
                            val keyword = etSearch.text?.toString()?.trim() ?: ""
                            filterMessages(keyword)
                        }
                    }
                } catch (_: Exception) { }
            }
        }
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Order-sensitive comparison: a different size, or any position whose id or raw message string
     * differs, counts as a change. The same items in a new order therefore trigger a refresh.
     */
    fun isFavoritesChanged(newList: List<FavoriteItem>): Boolean {
        if (newList.size != favoriteList.size) return true
        for (i in newList.indices) {
            val newItem = newList[i]
            val oldItem = favoriteList[i]
            if (newItem.id != oldItem.id || newItem.message != oldItem.message) return true
        }
        return false
    }

    /**
     * Each favorite's message is a JSON string, sometimes wrapping the IM message under
     * originalMessage; its contentType decides the type checks. With an empty query only the tag
     * filter applies. Otherwise an item is kept when it matches by type keyword or by text, and it
     * must still pass the tag filter.
     */
    fun filterMessages(query: String) {
        filteredList.clear()
        if (query.isEmpty()) {
            for (item in favoriteList) {
                try {
                    val gson = com.google.gson.Gson()
                    // A favorite may wrap the actual IM message under "originalMessage"
                    val messageMap = gson.fromJson(item.message, Map::class.java) as Map<*, *>
                    val originalMessageJson = if (messageMap.containsKey("originalMessage")) {
                        gson.toJson(messageMap["originalMessage"])
                    } else item.message

                    // A wrapper that does not parse as a Message gives a null type, which passes
                    // only when no tag is selected.
                    val imMessage = try { gson.fromJson(originalMessageJson, Message::class.java) } catch (e: Exception) { null }
                    val typeNum = imMessage?.contentType

                    if (selectedTypeFilter == null || typeNum == selectedTypeFilter) filteredList.add(item)
                } catch (e: Exception) {
                    // Items whose message is not a JSON object stay visible only when no tag is
                    // active.
                    if (selectedTypeFilter == null) filteredList.add(item)
                }
            }
        } else {
            val lowercaseQuery = query.lowercase()

            // These are substring checks on the query, so one query can enable several groups. For
            // example, "图片" sets isImageQuery through both "图片" and "图", and any query containing
            // "图" sets it as well.
            val isEmojiQuery = listOf("表情", "emoji", "表情包", "图标", "贴纸", "动图", "gif").any { lowercaseQuery.contains(it) }
            val isImageQuery = listOf("图片", "photo", "图", "照片", "图像").any { lowercaseQuery.contains(it) }
            val isVideoQuery = listOf("视频", "video", "影片").any { lowercaseQuery.contains(it) }
            val isAudioQuery = listOf("语音", "voice", "音频", "声音", "录音").any { lowercaseQuery.contains(it) }
            val isFileQuery = listOf("文件", "file").any { lowercaseQuery.contains(it) }

            for (item in favoriteList) {
                try {
                    val gson = com.google.gson.Gson()
                    val messageMap = gson.fromJson(item.message, Map::class.java) as Map<*, *>
                    val originalMessageJson = if (messageMap.containsKey("originalMessage")) {
                        gson.toJson(messageMap["originalMessage"])
                    } else item.message

                    val imMessage = try { gson.fromJson(originalMessageJson, Message::class.java) } catch (e: Exception) { null }
                    val typeNum = imMessage?.contentType

                    var matchByType = false
                    // Type matches are additive; for example, with the query "gif" an item with
                    // contentType 115 matches even if its text never contains "gif".
                    if (isEmojiQuery && typeNum == 115) matchByType = true
                    if (isImageQuery && typeNum == 102) matchByType = true
                    if (isVideoQuery && typeNum == 104) matchByType = true
                    if (isAudioQuery && typeNum == 103) matchByType = true
                    if (isFileQuery && typeNum == 105) matchByType = true

                    var matchByContent = false
                    // The raw JSON string is searched first, so text inside any field, including
                    // keys, can match.
                    if (item.message?.lowercase()?.contains(lowercaseQuery) == true) matchByContent = true
                    // The content and senderNickname checks look only at top-level fields of the
                    // wrapper, using their toString form when they are nested objects.
                    if (!matchByContent && messageMap.containsKey("content")) {
                        val contentObj = messageMap["content"]
                        val contentStrLower = contentObj?.toString()?.lowercase()
                        if (contentStrLower?.contains(lowercaseQuery) == true) matchByContent = true
                    }
                    if (!matchByContent && messageMap.containsKey("senderNickname")) {
                        val nameObj = messageMap["senderNickname"]
                        val nameStrLower = nameObj?.toString()?.lowercase()
                        if (nameStrLower?.contains(lowercaseQuery) == true) matchByContent = true
                    }

                    if (matchByType || matchByContent) {
                        if (selectedTypeFilter == null || typeNum == selectedTypeFilter) {
                            filteredList.add(item)
                        }
                    }
                } catch (e: Exception) {
                    // When the message cannot be parsed, the fallback is a raw substring match,
                    // kept only when no tag is selected.
                    if (selectedTypeFilter == null && item.message?.lowercase()?.contains(lowercaseQuery) == true) filteredList.add(item)
                }
            }
        }

        adapter.notifyDataSetChanged()
        updateEmptyViewVisibility()
    }

    /**
     * Selecting the active tag again turns it off. For example, tapping the image tag sets 102,
     * and tapping it again sets null. The labels are then restyled so only the active tag is bold
     * and colored.
     */
    private fun setTypeFilter(type: Int?) {
        selectedTypeFilter = if (selectedTypeFilter == type) null else type

        val selectedColor = Color.parseColor("#6E5CE6")
        val normalColor = Color.parseColor("#666666")

        tagFile.setTextColor(if (selectedTypeFilter == 105) selectedColor else normalColor)
        tagFile.setTypeface(null, if (selectedTypeFilter == 105) Typeface.BOLD else Typeface.NORMAL)
        tagImage.setTextColor(if (selectedTypeFilter == 102) selectedColor else normalColor)
        tagImage.setTypeface(null, if (selectedTypeFilter == 102) Typeface.BOLD else Typeface.NORMAL)
        tagVideo.setTextColor(if (selectedTypeFilter == 104) selectedColor else normalColor)
        tagVideo.setTypeface(null, if (selectedTypeFilter == 104) Typeface.BOLD else Typeface.NORMAL)
        tagAudio.setTextColor(if (selectedTypeFilter == 103) selectedColor else normalColor)
        tagAudio.setTypeface(null, if (selectedTypeFilter == 103) Typeface.BOLD else Typeface.NORMAL)

        // Re-runs the current search so the new tag takes effect immediately.
        val keyword = etSearch.text?.toString()?.trim() ?: ""
        filterMessages(keyword)
    }

    fun updateEmptyViewVisibility() {
        // If the layout has no emptyView, the method returns without doing anything.
        val emptyView = findViewById<View>(R.id.emptyView) ?: return
        emptyView.visibility = if (filteredList.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Entering the mode does not show the batch bar, because it appears only once the adapter
     * reports a selection. Leaving the mode hides the bar.
     */
    fun toggleMultiSelectMode() {
        isMultiSelectMode = !isMultiSelectMode
        if (isMultiSelectMode) {
            btnMultiSelect.text = "退出多选"
            adapter.setMultiSelectMode(true)
            selectedItems.clear()
        } else {
            btnMultiSelect.text = "多选"
            adapter.setMultiSelectMode(false)
            selectedItems.clear()
            batchOperationContainer.visibility = View.GONE
        }
    }

    private fun toggleItemSelection(position: Int, favoriteItem: FavoriteItem) {
        val itemId = favoriteItem.id ?: 0
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)

        if (selectedItems.contains(itemId)) {
            selectedItems.remove(itemId)
            if (viewHolder is FavoriteMessageAdapter.ViewHolder) viewHolder.checkBoxSelect.isChecked = false
        } else {
            selectedItems.add(itemId)
            if (viewHolder is FavoriteMessageAdapter.ViewHolder) viewHolder.checkBoxSelect.isChecked = true
        }
        updateBatchOperationVisibility()
    }

    // Forwarding is only offered when the selection holds at least one non-voice message
    private fun updateBatchOperationVisibility() {
        // The bar shows whenever the adapter reports any selected item.
        val selectedSet = adapter.getSelectedItems()
        val hasSelection = selectedSet.isNotEmpty()
        batchOperationContainer.visibility = if (hasSelection) View.VISIBLE else View.GONE

        try {
            val gson = com.google.gson.Gson()
            // An item that fails to parse is treated as non-voice, so the forward button appears.
            // If every selected item parses as contentType 103, the button is hidden.
            val containsNonVoice = selectedSet.any { item ->
                try {
                    val messageMap = gson.fromJson(item.message, Map::class.java) as Map<*, *>
                    val originalMessageJson = if (messageMap.containsKey("originalMessage")) gson.toJson(messageMap["originalMessage"]) else item.message
                    val imMessage = gson.fromJson(originalMessageJson, Message::class.java)
                    imMessage.contentType != 103
                } catch (_: Exception) { true }
            }
            btnBatchForward.visibility = if (containsNonVoice) View.VISIBLE else View.GONE
        } catch (_: Exception) { btnBatchForward.visibility = View.VISIBLE }
    }

    private fun confirmBatchDelete() {
        if (selectedItems.isEmpty()) {
            ToastUtils.showToast(this, "请先选择要删除的收藏")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("确定要删除选中的 ${selectedItems.size} 条收藏吗？")
            .setPositiveButton("删除") { _, _ -> performBatchDelete() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun performBatchDelete() {
        lifecycleScope.launch(Dispatchers.IO) {
            var successCount = 0
            val total = selectedItems.size
            for (id in selectedItems) {
                try {
                    val resp = apiService.deleteFavoriteMessage(DeleteFavoriteReq(id))
                    if (resp.isSuccessful) successCount++
                } catch (e: Exception) {
                    Log.e(TAG, "删除收藏失败: itemId=$id", e)
                }
            }
            withContext(Dispatchers.Main) {
                ToastUtils.showToast(this@FavoriteMessageActivity, "成功删除 $successCount/$total 条收藏")
                loadFavoriteList()
                toggleMultiSelectMode()
            }
        }
    }

    /**
     * Rebuilds an IM Message from each selected favorite, skipping voice items, and hands the list
     * to the forward screen. Parsing is strict here: one item that fails to parse aborts the whole
     * forward with an error toast.
     */
    private fun handleBatchForward() {
        val selectedItemsList = adapter.getSelectedItems()
        if (selectedItemsList.isEmpty()) {
            ToastUtils.showToast(this, "请选择要转发的消息")
            return
        }

        try {
            val gson = com.google.gson.Gson()
            val imMessages = mutableListOf<Message>()
            for (item in selectedItemsList) {
                val messageMap = gson.fromJson(item.message, Map::class.java) as Map<*, *>
                val originalMessageJson = if (messageMap.containsKey("originalMessage")) gson.toJson(messageMap["originalMessage"]) else item.message
                val imMessage = gson.fromJson(originalMessageJson, Message::class.java)
                // Voice messages are not forwarded
                if (imMessage.contentType == 103) continue
                imMessages.add(imMessage)
            }

            // If every selected item was voice, the user is told, multi-select ends, and nothing
            // is launched.
            if (imMessages.isEmpty()) {
                ToastUtils.showToast(this, "选中的消息均为语音，已跳过")
                toggleMultiSelectMode()
                return
            }

            // The messages are kept in ForwardMessageListHolder, and only the returned id travels
            // in the Intent.
            val holderId = com.example.dkchat.forward.ForwardMessageListHolder.put(imMessages)
            val intent = Intent(this, com.example.dkchat.forward.ForwardMessageActivity::class.java)
            intent.putExtra("forward_multi_holder_id", holderId)
            forwardLauncher.launch(intent)
        } catch (e: Exception) {
            ToastUtils.showToast(this, "转发失败: ${e.message}")
            e.printStackTrace()
        }
        // Multi-select is left after a launch or a failure, but not after the empty-selection
        // early return.
        toggleMultiSelectMode()
    }
}
