/*
 * Shows a grid of official emoji images, loads further pages as the user scrolls, runs a remote
 * search as the user types, and sends a tapped image's URL to the server to add it to the user's
 * own emoji. The network results are collected in allEmojis, then copied into filteredEmojis,
 * which is the same list instance the adapter renders, followed by notifyDataSetChanged.
 * isSearching picks the mode: official pages fetched by page number, or search results re-fetched
 * with a growing limit. currentPage, lastKeyword and isLoadingMore tie the scroll listener, text
 * watcher and lifecycleScope coroutines together.
 */
package com.example.dkchat.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.example.dkchat.R
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.OfficialEmoji
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class EmojiSearchActivity : AppCompatActivity() {

    private lateinit var etSearch: EditText
    private lateinit var rvResults: RecyclerView

    private lateinit var adapter: ResultsAdapter

    private val allEmojis = mutableListOf<OfficialEmoji>()
    /**
     * The adapter holds this exact list, so it is only cleared and refilled in place, never
     * reassigned.
     */
    private val filteredEmojis = mutableListOf<OfficialEmoji>()

    /**
     * In official mode this is the last page loaded; in search mode it is the number of 30-item
     * blocks requested so far.
     */
    private var currentPage = 1
    /**
     * Set before a loadMore coroutine starts and reset in its finally block, so the scroll
     * listener starts at most one at a time.
     */
    private var isLoadingMore = false
    /**
     * Checked after official-list responses return, so a page that arrives after a search has
     * started is dropped instead of overwriting search results.
     */
    private var isSearching = false
    private var lastKeyword: String? = null
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoji_search)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = "搜索表情包"

        etSearch = findViewById(R.id.etSearch)
        rvResults = findViewById(R.id.rvResults)

        rvResults.layoutManager = GridLayoutManager(this, 3)
        adapter = ResultsAdapter(filteredEmojis) { emoji ->
            addEmojiByUrl(emoji.url)
        }
        rvResults.adapter = adapter

        // 无限滚动：到底自动加载更多（根据当前模式分页加载官方/搜索结果）
        rvResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                val lm = recyclerView.layoutManager as GridLayoutManager
                val total = adapter.itemCount
                val lastVisible = lm.findLastVisibleItemPosition()
                // Loads when the last visible position is within the last four items; with 30
                // items, reaching position 26 triggers it.
                if (!isLoadingMore && total > 0 && lastVisible >= total - 4) {
                    loadMore()
                }
            }
        })

        // 输入实时搜索
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Fires on every edit, including clearing the field, which passes an empty keyword and
            // restores the official list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val kw = s?.toString() ?: ""
                triggerSearch(kw)
            }
        })

        // 加载官方表情包
        loadOfficialEmojis(page = 1, pageSize = 30, keyword = null)
    }

    private fun loadOfficialEmojis(page: Int = 1, pageSize: Int = 30, keyword: String? = null) {
        lifecycleScope.launchWhenStarted {
            try {
                val resp = withContext(Dispatchers.IO) {
                    RetrofitClient.api.getOfficialEmojiList(page, pageSize, keyword)
                }
                // Drops the response if the user started a search while this request was in
                // flight.
                if (isSearching) return@launchWhenStarted
                // Both code 10000 and code 0 count as success here.
                if (resp.isSuccessful && (resp.body()?.code == 10000 || resp.body()?.code == 0)) {
                    val list = resp.body()?.data?.emojis ?: emptyList()
                    // Page 1 replaces the list; any later page appends to it.
                    if (page <= 1) allEmojis.clear()
                    allEmojis.addAll(list)
                    // 保持搜索过滤状态
                    applyFilter(etSearch.text?.toString() ?: "")
                    // Updated only on success, so after a failed load the page number stays where
                    // it was.
                    currentPage = page
                } else {
                    ToastUtils.showToast(this@EmojiSearchActivity, resp.body()?.msg ?: "加载失败")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(this@EmojiSearchActivity, "加载失败: ${e.message}")
            }
        }
    }

    private fun applyFilter(keyword: String) {
        // Example: " Cat " becomes "cat" and matches any URL containing "cat" in any case, such as
        // ".../Cat.gif".
        val kw = keyword.trim().lowercase()
        filteredEmojis.clear()
        if (kw.isEmpty()) {
            filteredEmojis.addAll(allEmojis)
        } else {
            filteredEmojis.addAll(allEmojis.filter { it.url.lowercase().contains(kw) })
        }
        adapter.notifyDataSetChanged()
        // 始终回到顶部
        findViewById<View>(R.id.tvTitle).post { rvResults.scrollToPosition(0) }
    }

    private fun triggerSearch(keyword: String) {
        // Cancelling the previous job means that, during fast typing, only the keyword left
        // standing for 300 ms is searched.
        searchJob?.cancel()
        searchJob = lifecycleScope.launchWhenStarted {
            try {
                delay(300) // debounce
                val kw = keyword.trim()
                // 空关键词：返回官方表情包第一页
                if (kw.isEmpty()) {
                    // An empty keyword switches back to official mode and reloads page 1 from
                    // scratch.
                    isSearching = false
                    lastKeyword = null
                    currentPage = 1
                    loadOfficialEmojis(page = 1, pageSize = 30, keyword = null)
                    return@launchWhenStarted
                }
                // 触发远程搜索
                isSearching = true
                lastKeyword = kw
                currentPage = 1
                // Runs inside this job, so a later keystroke that cancels the job also cancels
                // this request.
                searchOfficialEmojis(kw, 30)
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    /**
     * The server does the matching, so results replace the list wholesale with no local filter;
     * limit is the total number of results wanted, not a page size.
     */
    private suspend fun searchOfficialEmojis(keyword: String, limit: Int) {
        try {
            val resp = withContext(Dispatchers.IO) {
                RetrofitClient.api.searchOfficialEmojis(keyword, limit)
            }
            if (resp.isSuccessful && (resp.body()?.code == 10000 || resp.body()?.code == 0)) {
                val list = resp.body()?.data?.emojis ?: emptyList()
                allEmojis.clear()
                allEmojis.addAll(list)
                filteredEmojis.clear()
                filteredEmojis.addAll(allEmojis)
                adapter.notifyDataSetChanged()
                // Only the first block (limit 30) scrolls to the top; larger limits come from
                // loadMore and keep the user's position.
                if (limit <= 30) findViewById<View>(R.id.tvTitle).post { rvResults.scrollToPosition(0) }
            } else {
                ToastUtils.showToast(this@EmojiSearchActivity, resp.body()?.msg ?: "搜索失败")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ToastUtils.showToast(this@EmojiSearchActivity, "搜索失败: ${e.message}")
        }
    }

    private fun loadMore() {
        if (isLoadingMore) return
        isLoadingMore = true
        lifecycleScope.launchWhenStarted {
            try {
                if (!isSearching) {
                    // 官方列表分页
                    val next = currentPage + 1
                    val resp = withContext(Dispatchers.IO) {
                        RetrofitClient.api.getOfficialEmojiList(next, 30, null)
                    }
                    if (isSearching) return@launchWhenStarted
                    if (resp.isSuccessful && (resp.body()?.code == 10000 || resp.body()?.code == 0)) {
                        val list = resp.body()?.data?.emojis ?: emptyList()
                        // An empty page leaves currentPage unchanged, so the next scroll asks for
                        // the same page again.
                        if (list.isNotEmpty()) {
                            allEmojis.addAll(list)
                            // The displayed list is rebuilt from every loaded item, without any
                            // keyword filter.
                            filteredEmojis.clear()
                            filteredEmojis.addAll(allEmojis)
                            adapter.notifyDataSetChanged()
                            currentPage = next
                        }
                    }
                } else {
                    // 远程搜索用 limit 扩大分页
                    val kw = lastKeyword ?: return@launchWhenStarted
                    // Search mode re-fetches from the start with a larger limit; for example,
                    // currentPage 1 requests 60 results and then becomes 2.
                    val newLimit = (currentPage + 1) * 30
                    searchOfficialEmojis(kw, newLimit)
                    // Incremented after the call returns, because searchOfficialEmojis reports
                    // failures with a toast instead of throwing.
                    currentPage += 1
                }
            } catch (_: Exception) {
                // ignore
            } finally {
                // Runs on success, early return, failure or cancellation alike, so the scroll
                // listener can trigger again.
                isLoadingMore = false
            }
        }
    }

    private fun addEmojiByUrl(url: String) {
        lifecycleScope.launchWhenStarted {
            try {
                // The URL itself is sent as the raw text/plain request body.
                val body = url.toRequestBody("text/plain".toMediaTypeOrNull())
                val resp = withContext(Dispatchers.IO) {
                    RetrofitClient.api.addCustomEmojiByUrl(body)
                }
                // Unlike the list calls, only code 10000 counts as success here.
                if (resp.isSuccessful && resp.body()?.code == 10000) {
                    ToastUtils.showToast(this@EmojiSearchActivity, "已添加到我的表情")
                } else {
                    ToastUtils.showToast(this@EmojiSearchActivity, resp.body()?.msg ?: "添加失败")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(this@EmojiSearchActivity, "添加失败: ${e.message}")
            }
        }
    }

    /**
     * Reads the activity's filteredEmojis live, so its count and items always reflect the last
     * in-place refill.
     */
    private class ResultsAdapter(
        private val data: List<OfficialEmoji>,
        private val onAdd: (OfficialEmoji) -> Unit
    ) : RecyclerView.Adapter<ResultsAdapter.VH>() {

        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            val img: ImageView = itemView.findViewById(R.id.officialEmojiImage)
            val btnAdd: ImageButton = itemView.findViewById(R.id.btnAddEmoji)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_official_emoji, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data[position]
            // Coil 按目标尺寸解码，降低内存占用
            Coil.imageLoader(holder.img.context).enqueue(
                ImageRequest.Builder(holder.img.context)
                    .data(item.url)
                    .target(holder.img)
                    .placeholder(R.drawable.ic_emoji_placeholder)
                    .error(R.drawable.ic_emoji_error)
                    .size(200, 200)
                    .build()
            )
            // The listener is rebound on every bind, so a recycled row's button adds the item now
            // shown at that position.
            holder.btnAdd.setOnClickListener { onAdd(item) }
        }
    }
}
