/*
 * Shows a conversation's pictures and videos as a three-column staggered grid, loaded page by page
 * from the messaging SDK's local message search. onCreate reads the conversation id and calls
 * loadInitial, and a scroll listener calls loadMore as the user nears the end of the grid. Each
 * search callback flattens the result into messages, maps them through toMediaItem, and posts the
 * adapter update and paging state to the UI thread. isLoadingMore, hasMore and pageIndex keep
 * loadMore from starting while a search is pending and stop paging once a page comes back short.
 * Tapping a cell opens the media viewer on the adapter's list.
 */
package com.example.dkchat

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import coil.Coil
import coil.request.ImageRequest
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.ui.media.MediaItem
import com.example.dkchat.ui.media.MediaType
import com.example.dkchat.ui.media.MediaViewerActivity
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.SearchResult

class ConversationMediaActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MediaGridAdapter

    private var conversationId: String? = null
    /**
     * Number of messages asked for per page; a page that returns fewer messages than this is taken
     * as the last one.
     */
    private val pageSize = 50
    /**
     * Page number last loaded successfully. loadInitial resets it to 1, and loadMore advances it
     * only after a successful page, so a failed page is asked for again on the next trigger.
     */
    private var pageIndex = 1
    /**
     * True while a search is pending; loadMore returns early while it is set, and each callback
     * clears it on the UI thread.
     */
    private var isLoadingMore = false
    /**
     * Becomes false once a page returns fewer than pageSize messages, after which loadMore does
     * nothing.
     */
    private var hasMore = true

    private val allMessages = mutableListOf<Message>()
    private val loadedMsgIds = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation_media)

        findViewById<android.widget.ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<android.widget.TextView>(R.id.tvTitle).text = "图片/视频"

        recyclerView = findViewById(R.id.recyclerView)
        // Three spans, so each row holds up to three cells of varying height.
        recyclerView.layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        adapter = MediaGridAdapter(mutableListOf())
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as? StaggeredGridLayoutManager ?: return
                // One position comes back per span, and the largest is the furthest cell shown.
                // With 40 items, a last visible position of 30 or more (40 - 10) starts the next
                // page.
                val lastVisibles = lm.findLastVisibleItemPositions(null)
                val lastVisible = lastVisibles.maxOrNull() ?: 0
                if (!isLoadingMore && hasMore && lastVisible >= adapter.itemCount - 10) {
                    loadMore()
                }
            }
        })

        // Without this extra, conversationId stays null and both loaders return before querying,
        // so the grid stays empty.
        conversationId = intent.getStringExtra("conversation_id")
        loadInitial()
    }

    private fun loadInitial() {
        val cid = conversationId ?: return
        // Set before the query so scroll events during the first load do not call loadMore.
        isLoadingMore = true
        
        // 102 = picture, 104 = video
        val mediaTypes = listOf(102, 104)
        pageIndex = 1
        
        FileLogger.i("ConversationMedia", "loadInitial params: cid=$cid, kw=null, types=$mediaTypes, page=$pageIndex, size=$pageSize")

        val callback = object : OnBase<SearchResult?> {
            override fun onError(code: Int, error: String?) {
                FileLogger.e("ConversationMedia", "loadInitial error: $code, $error")
                runOnUiThread { isLoadingMore = false }
            }

            override fun onSuccess(result: SearchResult?) {
                val newMessages = mutableListOf<Message>()
                // Messages collected before an exception are kept, and the failure is only logged,
                // so a partial page can still be shown.
                try {
                    if (result != null) {
                        val items = result.searchResultItems
                        if (items != null) {
                            for (item in items) {
                                val messages = item?.messageList
                                if (messages != null) {
                                    for (m in messages) {
                                        if (m != null) newMessages.add(m)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    FileLogger.e("ConversationMedia", "Error parsing search result: ${e.message}")
                }
                
                FileLogger.i("ConversationMedia", "loadInitial success: fetched ${newMessages.size} msgs")
                
                // Messages that toMediaItem rejects are dropped here. Sorting puts the newest send
                // time first, but only within this page.
                val mapped = newMessages.mapNotNull { toMediaItem(it) }
                    .sortedByDescending { it.timestamp }

                runOnUiThread {
                    isLoadingMore = false
                    // An empty mapped page leaves the adapter untouched rather than clearing it.
                    if (mapped.isNotEmpty()) adapter.setItems(mapped)
                    // Counts raw messages, not mapped items, so dropped messages do not end paging
                    // early: 50 fetched with 3 kept still gives hasMore true.
                    hasMore = newMessages.size >= pageSize
                    // When a full page held nothing displayable, the next page is fetched right
                    // away, because an empty grid may never scroll to trigger it. isLoadingMore
                    // was cleared above, so loadMore's guard lets this call through.
                    if (mapped.isEmpty() && hasMore) loadMore()
                }
            }
        }

        // Arguments follow the SDK's positional order; the conversation id, the media content
        // types, the page number and the page size are the values set here.
        OpenIMInitializer.searchLocalMessages(
            callback,
            cid,
            null,
            0,
            null,
            mediaTypes,
            0,
            0,
            pageIndex,
            pageSize
        )
    }

    private fun loadMore() {
        // Stops a second request from repeated scroll events, and stops paging after the last
        // short page.
        if (isLoadingMore || !hasMore) return
        val cid = conversationId ?: return
        isLoadingMore = true
        
        // Computed without changing pageIndex, which moves only on success, so an error leaves the
        // same page to be retried.
        val nextPage = pageIndex + 1
        // 102 = picture, 104 = video
        val mediaTypes = listOf(102, 104)

        FileLogger.i("ConversationMedia", "loadMore params: cid=$cid, kw=null, types=$mediaTypes, page=$nextPage, size=$pageSize")

        val callback = object : OnBase<SearchResult?> {
             override fun onError(code: Int, error: String?) {
                FileLogger.e("ConversationMedia", "loadMore error: $code, $error")
                runOnUiThread { isLoadingMore = false }
            }

            override fun onSuccess(result: SearchResult?) {
                val newMessages = mutableListOf<Message>()
                try {
                    if (result != null) {
                        val items = result.searchResultItems
                        if (items != null) {
                            for (item in items) {
                                val messages = item?.messageList
                                if (messages != null) {
                                    for (m in messages) {
                                        if (m != null) newMessages.add(m)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    FileLogger.e("ConversationMedia", "Error parsing search result: ${e.message}")
                }
                FileLogger.i("ConversationMedia", "loadMore success: fetched ${newMessages.size} msgs")
                val mapped = newMessages.mapNotNull { toMediaItem(it) }
                    .sortedByDescending { it.timestamp }

                runOnUiThread {
                    if (mapped.isNotEmpty()) {
                        // New items go after the existing ones, so the newest-first order holds
                        // only inside each page.
                        adapter.addItems(mapped)
                    }
                    pageIndex = nextPage
                    hasMore = newMessages.size >= pageSize
                    // Cleared after hasMore is updated, so a scroll event cannot start
                    // another load with a stale hasMore.
                    isLoadingMore = false
                    // Same skip-ahead as in loadInitial: a full page with no displayable media
                    // fetches the next page at once. This can repeat until a page holds media or
                    // comes back short.
                    if (mapped.isEmpty() && hasMore) loadMore()
                }
            }
        }

        OpenIMInitializer.searchLocalMessages(
            callback,
            cid,
            null,
            0,
            null,
            mediaTypes,
            0,
            0,
            nextPage,
            pageSize
        )
    }

    /**
     * Turns a message into a grid item by its content type. Picture and video messages use their
     * own elements, file messages are kept only for known image or video extensions, and every
     * other type gives null so the caller drops the message.
     */
    private fun toMediaItem(msg: Message): MediaItem? {
        return when (msg.contentType) {
            102 -> {
                val pic = msg.pictureElem
                // Prefer the remote URLs, fall back to the local source path
                val rawUrl: String? = pic?.bigPicture?.url?.takeIf { it.isNotBlank() }
                    ?: pic?.sourcePicture?.url?.takeIf { it.isNotBlank() }
                    ?: pic?.sourcePath
                
                // A blank or whitespace-only source becomes null here, and the message is skipped.
                val url = sanitizeUrl(rawUrl)
                if (url.isNullOrBlank()) return null

                // GIF is chosen from the URL suffix, ignoring case, so "a.GIF" gives GIF. Width
                // and height come from the big picture, then the source picture, else 0.
                MediaItem(
                    id = msg.clientMsgID ?: "",
                    type = if (url.endsWith(".gif", true)) MediaType.GIF else MediaType.IMAGE,
                    url = url,
                    thumbnailUrl = null,
                    senderName = msg.senderNickname,
                    timestamp = msg.sendTime,
                    senderId = msg.sendID,
                    width = pic?.bigPicture?.width ?: pic?.sourcePicture?.width ?: 0,
                    height = pic?.bigPicture?.height ?: pic?.sourcePicture?.height ?: 0
                )
            }
            104 -> {
                val vid = msg.videoElem
                // An empty snapshotUrl is not skipped by ?:, but sanitizeUrl turns it into null
                // below, so the play location is then used as the thumbnail.
                val thumb = vid?.snapshotUrl ?: vid?.snapshotPath
                val playUrl = vid?.videoUrl?.takeIf { it.isNotEmpty() } ?: vid?.videoPath
                val safeThumb = sanitizeUrl(thumb) ?: sanitizeUrl(playUrl)
                val safePlay = sanitizeUrl(playUrl)

                // A video with neither a snapshot nor a play location is dropped.
                if (safeThumb.isNullOrBlank()) return null

                // url falls back to the thumbnail when no play location survived sanitizing.
                MediaItem(
                    id = msg.clientMsgID ?: "",
                    type = MediaType.VIDEO,
                    url = safePlay ?: safeThumb,
                    thumbnailUrl = safeThumb,
                    senderName = msg.senderNickname,
                    timestamp = msg.sendTime,
                    senderId = msg.sendID
                )
            }
            105 -> {
                val elem = msg.fileElem
                // Lowercased so the extension checks below match regardless of case; "CLIP.MP4"
                // counts as video.
                val name = elem?.fileName?.lowercase() ?: ""
                
                // Prefer sourceUrl, fall back to filePath
                val localOrRemote = elem?.sourceUrl ?: elem?.filePath
                val url = sanitizeUrl(localOrRemote)
                
                if (url.isNullOrBlank()) return null

                var isImage = false
                var isVideo = false

                // Files with any other extension, or with no name, give null and are not shown.
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp") || name.endsWith(".webp") || name.endsWith(".gif")) {
                    isImage = true
                } else if (name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".mkv") || name.endsWith(".avi")) {
                    isVideo = true
                } else {
                    return null
                }

                if (isImage) {
                    MediaItem(
                        id = msg.clientMsgID ?: "",
                        type = if (name.endsWith(".gif")) MediaType.GIF else MediaType.IMAGE,
                        url = url,
                        thumbnailUrl = null,
                        senderName = msg.senderNickname,
                        timestamp = msg.sendTime,
                        senderId = msg.sendID
                    )
                } else if (isVideo) {
                    // Use the message's video snapshot, if any, as thumbnail
                    val thumb = sanitizeUrl(msg.videoElem?.snapshotUrl ?: msg.videoElem?.snapshotPath)
                    
                    // When the message has no video element, thumbnailUrl is null and the grid
                    // cell loads url directly.
                    MediaItem(
                        id = msg.clientMsgID ?: "",
                        type = MediaType.VIDEO,
                        url = url,
                        thumbnailUrl = thumb,
                        senderName = msg.senderNickname,
                        timestamp = msg.sendTime,
                        senderId = msg.sendID
                    )
                } else null
            }
            else -> null
        }
    }

    /**
     * Trims surrounding whitespace and maps null, empty or blank input to null. For example, "
     * /a.jpg " gives "/a.jpg" and "   " gives null.
     */
    private fun sanitizeUrl(url: String?): String? {
        val trimmed = url?.trim()
        return if (trimmed.isNullOrEmpty()) null else trimmed
    }

    /**
     * An inner class, so it can use the activity's layoutInflater and start the viewer with the
     * activity as context. It changes the list passed in only through setItems and addItems.
     */
    private inner class MediaGridAdapter(
        private val items: MutableList<MediaItem>
    ) : RecyclerView.Adapter<MediaGridAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val image: ImageView = v.findViewById(R.id.ivThumb)
            val play: ImageView = v.findViewById(R.id.ivPlay)
            val errorText: TextView = v.findViewById(R.id.tvError)
            val border: View = v.findViewById(R.id.borderOverlay)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = layoutInflater.inflate(R.layout.item_conversation_media, parent, false)
            return VH(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // Image items built by toMediaItem have no thumbnail, so they load their full url;
            // video items load their thumbnail.
            val model = when {
                item.thumbnailUrl != null -> item.thumbnailUrl
                else -> item.url
            }
            holder.play.visibility = if (item.type == MediaType.VIDEO) View.VISIBLE else View.GONE
            // Reset error state for recycled views
            holder.errorText.visibility = View.GONE
            holder.border.visibility = View.GONE

            val image = holder.image
            // Coil loads the model into the holder's ImageView. Binding a recycled view enqueues a
            // new request for the same target.
            Coil.imageLoader(image.context).enqueue(
                ImageRequest.Builder(image.context).data(model).target(image).build()
            )

            // Click to open viewer
            holder.itemView.setOnClickListener {
                // Passes the adapter's own list and the clicked position, so the viewer opens at
                // the tapped item among all the items loaded so far.
                MediaViewerActivity.start(this@ConversationMediaActivity, items, position)
            }
        }

        /**
         * Replaces every item and redraws the whole grid; only loadInitial calls this.
         */
        fun setItems(newItems: List<MediaItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        /**
         * Appends and notifies only the inserted range, so cells already shown keep their
         * positions. An empty list changes nothing.
         */
        fun addItems(more: List<MediaItem>) {
            if (more.isEmpty()) return
            val start = items.size
            items.addAll(more)
            notifyItemRangeInserted(start, more.size)
        }
    }
}
