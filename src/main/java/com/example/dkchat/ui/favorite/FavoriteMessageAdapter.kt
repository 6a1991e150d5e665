/*
 * Shows saved chat messages in a RecyclerView. Each entry is stored as JSON text, parsed into an
 * OpenIM Message (unwrapped from an originalMessage key when present) and drawn as text, image,
 * video, sticker, contact card, file or voice according to its contentType. Every bind first
 * clears animations, listeners and audio callbacks left from the row's previous use, then fills in
 * the content and shows either the selection checkbox or the actions button. The actions popup
 * offers delete, jump-to-chat and forward, and deletion calls FavoriteManager on an IO coroutine
 * before editing favoriteList on the main thread. Multi-select mode tracks item ids in
 * selectedItems and reports counts to a listener, while voice rows register per-message callbacks
 * on the shared AudioPlayerManager that are removed whenever the row is reset.
 */
package com.example.dkchat.ui.favorite

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.CircleCropTransformation

import com.example.dkchat.ChatActivity
import com.example.dkchat.MyQrCodeActivity
import com.example.dkchat.R
import com.example.dkchat.UserInfoActivity
import com.example.dkchat.forward.ForwardMessageActivity
import com.example.dkchat.forward.ForwardMessageHolder
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.network.FavoriteItem
import com.example.dkchat.ui.media.MediaItem
import com.example.dkchat.ui.media.MediaType
import com.example.dkchat.ui.media.MediaViewerActivity
import com.example.dkchat.utils.AudioPlayerManager
import com.example.dkchat.utils.DownloadTaskStore
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.google.gson.Gson

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.Message

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 收藏消息适配器：展示收藏的各类消息，底部显示收藏时间，操作按钮弹出收藏菜单。
 */
class FavoriteMessageAdapter(
    internal var favoriteList: MutableList<FavoriteItem>
) : RecyclerView.Adapter<FavoriteMessageAdapter.ViewHolder>() {

    /**
     * Shared by every bind, by the actions button and by collectMediaItems to parse the stored
     * JSON twice: first into a map, then into Message.
     */
    internal val gson = Gson()
    /**
     * Only read by forwardFavoriteMessage, which adds it to the forward intent when it is
     * non-null; it is set from outside through setCurrentConversationId.
     */
    private var currentConversationId: String? = null
    
    // 多选模式相关
    private var isMultiSelectMode = false
    /**
     * Holds FavoriteItem ids, not adapter positions, so a selection still points at the same items
     * after rows are inserted or removed; items with a null id are never added because
     * toggleSelection ignores them.
     */
    internal val selectedItems = mutableSetOf<Int>()

    /**
     * When set, forwardFavoriteMessage hands the built intent to this callback instead of starting
     * the activity itself.
     */
    private var onForwardIntent: ((Intent) -> Unit)? = null

    /**
     * Looks up every child view of item_favorite_message once; bindMessageContent then switches
     * which of the text, media, card and audio areas is visible for each message type.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Client message id of the message this row currently shows; audio callbacks compare
         * against it to drop updates meant for an earlier message, and resetHolderViews uses it to
         * unregister those callbacks.
         */
        var boundMessageId: String? = null
        val checkBoxSelect: CheckBox = itemView.findViewById(R.id.checkBoxSelect)
        val avatarImage: ImageView = itemView.findViewById(R.id.avatarImage)
        val tvSenderName: TextView = itemView.findViewById(R.id.tvSenderName)
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        val mediaContainer: FrameLayout = itemView.findViewById(R.id.mediaContainer)
        val ivContentImage: ImageView = itemView.findViewById(R.id.ivContentImage)
        val ivVideoPlay: ImageView = itemView.findViewById(R.id.ivVideoPlay)
        val tvVideoDuration: TextView = itemView.findViewById(R.id.tvVideoDuration)
        val tvVideoSize: TextView = itemView.findViewById(R.id.tvVideoSize)
        val tvFavoriteDate: TextView = itemView.findViewById(R.id.tvFavoriteDate)
        val cardContainer: LinearLayout = itemView.findViewById(R.id.cardContainer)
        val ivCardAvatar: ImageView = itemView.findViewById(R.id.ivCardAvatar)
        val tvCardNickname: TextView = itemView.findViewById(R.id.tvCardNickname)
        val tvCardHint: TextView = itemView.findViewById(R.id.tvCardHint)
        val tvCardLabel: TextView = itemView.findViewById(R.id.tvCardLabel)
        val cardDivider: View = itemView.findViewById(R.id.cardDivider)
        val audioContainer: LinearLayout = itemView.findViewById(R.id.audioContainer)
        val ivAudioPlay: ImageView = itemView.findViewById(R.id.ivAudioPlay)
        val tvAudioDuration: TextView = itemView.findViewById(R.id.tvAudioDuration)
        val seekBarAudio: SeekBar = itemView.findViewById(R.id.seekBarAudio)
        val tvCurrentTime: TextView = itemView.findViewById(R.id.tvCurrentTime)
        val tvTotalTime: TextView = itemView.findViewById(R.id.tvTotalTime)
        val btnActions: Button = itemView.findViewById(R.id.btnActions)
    }

    /**
     * Cancels running animations and puts alpha, translation, scale and rotation back to their
     * identity values, so a reused view never starts half-faded or shifted; any exception is
     * swallowed.
     */
    private fun resetAnim(v: View) {
        try {
            v.animate().cancel()
            v.clearAnimation()
            v.alpha = 1f
            v.translationX = 0f
            v.translationY = 0f
            v.scaleX = 1f
            v.scaleY = 1f
            v.rotation = 0f
        } catch (_: Exception) {}
    }

    /**
     * Runs both at the start of every bind and when a holder is recycled, so each bind begins
     * without listeners, images or drawables from the previous item. View visibility is not reset
     * here; each content branch sets it itself.
     */
    private fun resetHolderViews(holder: ViewHolder) {
        resetAnim(holder.itemView)
        resetAnim(holder.avatarImage)
        resetAnim(holder.tvSenderName)
        resetAnim(holder.tvMessage)
        resetAnim(holder.mediaContainer)
        resetAnim(holder.ivContentImage)
        resetAnim(holder.ivVideoPlay)
        resetAnim(holder.cardContainer)
        resetAnim(holder.audioContainer)
        resetAnim(holder.checkBoxSelect)
        resetAnim(holder.btnActions)

        // 清空可变视觉状态，避免复用残留
        holder.tvMessage.setCompoundDrawables(null, null, null, null)
        holder.tvMessage.compoundDrawablePadding = 0
        holder.tvMessage.setOnClickListener(null)
        holder.ivContentImage.setImageDrawable(null)
        holder.ivContentImage.setOnClickListener(null)
        holder.ivVideoPlay.setOnClickListener(null)
        holder.mediaContainer.setOnClickListener(null)
        holder.cardContainer.setOnClickListener(null)
        holder.audioContainer.setOnClickListener(null)
        holder.ivAudioPlay.setOnClickListener(null)
        holder.seekBarAudio.setOnSeekBarChangeListener(null)
        // Must run before boundMessageId is cleared: it unregisters the AudioPlayerManager
        // callbacks of the previous voice message, which would otherwise keep updating this reused
        // row.
        holder.boundMessageId?.let { AudioPlayerManager.getInstance().removeListeners(it) }
        holder.boundMessageId = null
    }
    
    // 设置多选模式监听
    interface OnSelectionChangedListener {
        /**
         * Receives the number of currently selected ids, including 0 after the selection is
         * cleared.
         */
        fun onSelectionChanged(selectedCount: Int)
    }
    
    internal var onSelectionChangedListener: OnSelectionChangedListener? = null
    
    fun setOnSelectionChangedListener(listener: OnSelectionChangedListener) {
        onSelectionChangedListener = listener
    }
    
    // 设置多选模式
    fun setMultiSelectMode(enabled: Boolean) {
        // Turning the mode off also drops the selection and reports zero, while turning it on
        // keeps any earlier selection. The full rebind shows or hides the checkbox and the actions
        // button on every row.
        isMultiSelectMode = enabled
        if (!enabled) {
            selectedItems.clear()
            onSelectionChangedListener?.onSelectionChanged(0)
        }
        notifyDataSetChanged()
    }

    fun setOnForwardIntent(handler: (Intent) -> Unit) {
        onForwardIntent = handler
    }
    
    // 获取选中的项目
    fun getSelectedItems(): List<FavoriteItem> {
        // Matches ids against the current list, so ids of items already gone from favoriteList are
        // left out. The result follows list order, not the order of the clicks.
        return favoriteList.filter { it.id in selectedItems }
    }
    
    // 清空选择
    fun clearSelection() {
        // Unlike setMultiSelectMode(false), this keeps the adapter in selection mode and only
        // empties the set before rebinding every row.
        selectedItems.clear()
        onSelectionChangedListener?.onSelectionChanged(0)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_favorite_message, parent, false)
        return ViewHolder(v)
    }

    /**
     * Binds one favorite: it resets the row, parses the stored message, draws its content and
     * favorite time, then wires selection or the actions button depending on the mode.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 先统一重置，防止复用导致的样式残留
        resetHolderViews(holder)

        val item = favoriteList[position]
        // 初始重置
        holder.tvMessage.setCompoundDrawables(null, null, null, null)
        holder.tvMessage.compoundDrawablePadding = 0
        
        try {
            // 解析保存的消息JSON（兼容历史结构：可能被包裹在 {"originalMessage": {...}, ...}）
            val wrapper = gson.fromJson(item.message, MutableMap::class.java)!!
            val msg: Message = if (wrapper.containsKey("originalMessage")) {
                val orig = wrapper["originalMessage"]
                val tmp = gson.toJson(orig)
                gson.fromJson(tmp, Message::class.java)
            } else {
                gson.fromJson(item.message, Message::class.java)
            }

            // 在 ViewHolder 绑定当前消息ID（防止音频复用干扰）
            holder.boundMessageId = msg.clientMsgID

            bindMessageContent(holder, msg)
            // 显示收藏时间
            holder.tvFavoriteDate.text = "收藏时间: ${formatDate(item.createdAt)}"
        } catch (e: Exception) {
            // 解析失败，降级展示原始文本
            holder.tvMessage.text = item.message
            // Fallback when the stored text does not parse as a message: the raw JSON is shown as
            // text, createdAt is shown unformatted, and the sender avatar and name are hidden.
            holder.tvFavoriteDate.text = "收藏时间: ${item.createdAt}"
            holder.avatarImage.visibility = View.GONE
            holder.tvSenderName.visibility = View.GONE
        }
        
        // 多选模式UI
        holder.checkBoxSelect.visibility = if (isMultiSelectMode) View.VISIBLE else View.GONE
        holder.btnActions.visibility = if (isMultiSelectMode) View.GONE else View.VISIBLE
        // 同步选中状态
        holder.checkBoxSelect.isChecked = item.id in selectedItems
        
        // In selection mode both the whole row and the checkbox toggle the item's id. The
        // checkbox's own checked state is then overwritten by the rebind that toggleSelection
        // triggers.
        if (isMultiSelectMode) {
            holder.itemView.setOnClickListener {
                toggleSelection(item.id)
            }
            holder.checkBoxSelect.setOnClickListener {
                toggleSelection(item.id)
            }
        } else {
            // 退出多选后，条目点击不再切换选中
            holder.itemView.setOnClickListener(null)
            // 普通模式下，按钮点击显示收藏操作弹出菜单
            holder.btnActions.setOnClickListener {
                // The message is parsed again at click time from the stored text rather than
                // reused from the bind. A parse failure shows a toast with the exception message
                // instead of the popup.
                try {
                    val wrapper = gson.fromJson(item.message, MutableMap::class.java)!!
                    val tmp = if (wrapper.containsKey("originalMessage")) {
                        val orig = wrapper["originalMessage"]
                        gson.toJson(orig)
                    } else {
                        item.message
                    }
                    val msg = gson.fromJson(tmp, Message::class.java)!!
                    // position is the adapter position at bind time; the delete path looks the
                    // item up again by id instead of relying on it.
                    showFavoriteActionsPopup(holder, msg, item, position)
                } catch (e: Exception) {
                    val context = holder.itemView.context
                    if(context is Activity){
                        ToastUtils.showToast(context, "操作失败: ${e.message}")
                    }else{
                        Toast.makeText(holder.itemView.context, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * ViewHolder 被回收时重置所有可能复用的状态
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        resetHolderViews(holder)
    }
    
    // 显示收藏操作弹出菜单（含上下箭头）
    private fun showFavoriteActionsPopup(
        holder: ViewHolder,
        msg: Message,
        item: FavoriteItem,
        position: Int
    ) {
        // Builds the popup entirely in code: a dark card holding a row of icon-and-label cells,
        // plus a triangle character as an arrow that points at the actions button from above or
        // below.
        val context = holder.itemView.context

        // Declared before the menu cells so their click lambdas can dismiss it. It is assigned
        // further down, before showAtLocation, so it is already non-null when any cell can be
        // clicked.
        var popup: PopupWindow? = null
        // 根布局：纵向放置向上箭头/气泡/向下箭头
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
        }

        // 气泡内容
        val bubble = CardView(context).apply {
            radius = dp(
                holder.itemView,
                6f).toFloat()
            cardElevation = dp(holder.itemView, 8f).toFloat()
            setCardBackgroundColor("#3D3D3D".toColorInt())
            useCompatPadding = false
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(holder.itemView, 12f), dp(holder.itemView, 6f), dp(holder.itemView, 12f), dp(holder.itemView, 6f))
            setBackgroundColor(Color.TRANSPARENT)
        }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
        }

        // Builds one menu cell: an optional 24dp white-tinted icon above a label of at most two
        // lines, with onClick attached to the whole cell.
        fun makeItem(text: String, iconRes: Int?, onClick: () -> Unit): LinearLayout {
            val item = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(dp(holder.itemView, 4f), dp(holder.itemView, 6f), dp(holder.itemView, 4f), dp(holder.itemView, 6f))
                }
                setPadding(dp(holder.itemView, 12f), dp(holder.itemView, 8f), dp(holder.itemView, 12f), dp(holder.itemView, 8f))
                setOnClickListener {
                    onClick()
                }
            }
            if (iconRes != null) {
                val img = ImageView(context)
                img.setImageResource(iconRes)
                img.setColorFilter(Color.WHITE)
                val size = dp(holder.itemView, 24f)
                val lp = LinearLayout.LayoutParams(size, size).apply {
                    gravity = Gravity.CENTER
                    bottomMargin = dp(holder.itemView, 4f)
                }
                img.layoutParams = lp
                img.scaleType = ImageView.ScaleType.CENTER_INSIDE
                item.addView(img)
            }
            val lblView = TextView(context).apply {
                this.text = text
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                gravity = Gravity.CENTER
                setMaxLines(2)
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            item.addView(lblView)
            return item
        }

        // 菜单项：删除 / 定位
        row.addView(makeItem("删除", R.drawable.ic_delete) {
            // Passes the bind-time position along, but the deletion itself finds the item by id.
            showDeleteConfirmationDialog(context, item, position)
        })
        row.addView(makeItem("定位", R.drawable.ic_search) {
            // 计算会话ID并跳转聊天页到该消息
            val convId = computeConversationIdForMessage(msg)
            val clientMsgId = msg.clientMsgID
            if (convId.isNullOrEmpty() || clientMsgId.isNullOrEmpty()) {
                if(context is Activity){
                    ToastUtils.showToast(context,  "无法定位到聊天位置")
                }else{
                    Toast.makeText(context, "无法定位到聊天位置", Toast.LENGTH_SHORT).show()
                }
                return@makeItem
            }
            val intent = Intent(context, ChatActivity::class.java).apply {
                putExtra("conversation_id", convId)
                putExtra("locate_message_id", clientMsgId)
            }
            // For ids that resolve to a session type and source, the conversation is fetched
            // first. Both the success and the error callbacks start the chat screen with the same
            // intent, and only the success path dismisses the popup.
            val typeAndSource = resolveSessionTypeAndSourceID(convId)
            if (typeAndSource != null) {
                OpenIMInitializer.getConversation(
                    object : OnBase<ConversationInfo> {
                        override fun onError(code: Int, error: String?) {
                            context.startActivity(intent)
                        }

                        override fun onSuccess(data: ConversationInfo?) {
                            // 关闭弹窗（如打开）
                            try {
                                popup?.dismiss()
                            } catch (_: Exception) {}
                            // 启动聊天页面，并传递定位参数
                            context.startActivity(intent)
                        }
                    },
                    typeAndSource.first,
                    typeAndSource.second
                )
            } else {
                try { popup?.dismiss() } catch (_: Exception) {}
                context.startActivity(intent)
            }
        })

        // 仅当不是语音消息时才显示“转发”
        val isVoiceMsg = msg.contentType == 103
        if (!isVoiceMsg) {
            row.addView(makeItem("转发", R.drawable.ic_forward) {
                forwardFavoriteMessage(context, msg)
            })
        }
        content.addView(row)
        bubble.addView(content)

        val bubbleColor = "#3D3D3D".toColorInt() // dark gray
        val arrowUp = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val upArrowText = TextView(context).apply {
            text = "▲"
            setTextColor(bubbleColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            includeFontPadding = false
            // The negative bottom padding pulls the arrow glyph onto the bubble edge so it looks
            // attached; the down arrow uses the same trick on its top edge.
            setPadding(0, 0, 0, dp(holder.itemView, -4f))
        }
        val arrowDown = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val downArrowText = TextView(context).apply {
            text = "▼"
            setTextColor(bubbleColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            includeFontPadding = false
            setPadding(0, dp(holder.itemView, -4f), 0, 0)
        }

        // 初始组装（带向下箭头用于测量，测量后再按位置决定箭头）
        root.addView(bubble)
        // The down arrow is attached first so the measurement includes one arrow row. Adding it to
        // a LinearLayout also gives downArrowText the LinearLayout.LayoutParams that the later
        // cast relies on.
        arrowDown.addView(downArrowText)
        root.addView(arrowDown)

        val metrics = context.resources.displayMetrics

        // 测量并创建 PopupWindow（轻量浮层，不阻塞点击）
        root.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
        )
        // The window is sized once from this measurement, with the screen as an upper bound;
        // max(1, ...) keeps a zero size out of PopupWindow. Swapping the arrow afterwards does not
        // resize the window.
        val popW = max(1, root.measuredWidth)
        val popH = max(1, root.measuredHeight)
        // Not focusable, so touches behind it still reach the list; the transparent background
        // together with isOutsideTouchable lets a tap outside dismiss it.
        popup = PopupWindow(root, popW, popH, false).apply {
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 轻阴影
            elevation = dp(holder.itemView, 8f).toFloat()
        }

        // 计算锚点位置
        val loc = IntArray(2)
        // Screen coordinates of the actions button. Only the vertical value is used, because the
        // popup is always centered horizontally on the screen.
        holder.btnActions.getLocationOnScreen(loc)
        val anchorY = loc[1]
        val margin = dp(holder.itemView, 12f)
        val screenW = metrics.widthPixels
        val screenH = metrics.heightPixels

        // 水平居中
        val x = (screenW - popW) / 2
        // 垂直位置：优先上方，否则下方（统一保证浮层完全可见）
        var y = anchorY - popH - margin
        // Worked example at density 3, where margin is 36px: with the button at anchorY 100 and
        // popH 200, y = 100 - 200 - 36 = -136. That is below the margin, so the popup moves under
        // the button to 100 + button height + 36.
        val showAbove = y >= margin
        if (!showAbove) {
            y = anchorY + holder.btnActions.height + margin
        }
        // 夹紧在屏幕可视范围内，避免遮挡底部或顶部不可见
        val maxY = screenH - popH - margin
        // Clamps y into margin..screenH - popH - margin. When the popup is too tall for that range
        // it is centered instead, never above 0. Example: screenH 2000, popH 200 and margin 36
        // give maxY 1764, so y = 256 stays 256.
        y = if (maxY < margin) {
            // 屏幕过小（极端情况），尽量居中显示
            max(0, (screenH - popH) / 2)
        } else {
            y.coerceIn(margin, maxY)
        }

        // 箭头位于气泡水平中心
        val bubbleWidth = popW
        val arrowHorizontalMargin = dp(holder.itemView, 12f) // 箭头自身宽度
        // Left margin that puts the arrow near the bubble's middle: with popW 300 and a 36px arrow
        // width, arrowSize = (300 - 36) / 2 = 132.
        val arrowSize = (bubbleWidth - arrowHorizontalMargin) / 2

        // 根据方向添加箭头
        root.removeAllViews()

        // The children are rebuilt so the arrow sits on the side facing the button. Each
        // layoutParams cast works only because the arrow text was added to a LinearLayout before
        // its params are read.
        if (showAbove) {
            // 在上方：向下箭头指向锚点
            (downArrowText.layoutParams as LinearLayout.LayoutParams).apply { leftMargin = arrowSize; topMargin = -dp(holder.itemView, 2f) }
            root.addView(bubble)
            root.addView(arrowDown)
        } else {
            // 在下方：向上箭头指向锚点
            arrowUp.addView(upArrowText)
            (upArrowText.layoutParams as LinearLayout.LayoutParams).apply { leftMargin = arrowSize; bottomMargin = -dp(holder.itemView, 2f) }
            root.addView(arrowUp)
            root.addView(bubble)
        }

        // The offsets are absolute screen coordinates because of NO_GRAVITY; the row view is only
        // used to reach its window.
        popup.showAtLocation(holder.itemView, Gravity.NO_GRAVITY, x, y)
    }

    /**
     * Converts dp to pixels and truncates toward zero: 12dp at density 3 gives 36px. Negative
     * inputs such as -4f stay negative, which the arrow overlap depends on.
     */
    private fun dp(v: View, dpValue: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, v.resources.displayMetrics).toInt()
    }
    
    // 切换选择状态
    private fun toggleSelection(itemId: Int?) {
        // A null id returns without any change or callback.
        itemId ?: return
        if (itemId in selectedItems) {
            selectedItems.remove(itemId)
        } else {
            selectedItems.add(itemId)
        }
        onSelectionChangedListener?.onSelectionChanged(selectedItems.size)
        // Rebinds every row so each checkbox reflects the new set.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = favoriteList.size

    fun setCurrentConversationId(id: String?) {
        currentConversationId = id
    }

    /**
     * Draws the sender first and then exactly one content area for the contentType. Every branch
     * sets the visibility of the text, media, card and audio views itself, because
     * resetHolderViews does not restore visibility.
     */
    private fun bindMessageContent(holder: ViewHolder, msg: Message) {
        val displayName = resolveDisplayName(msg)
        holder.tvSenderName.text = displayName
        holder.tvSenderName.visibility = View.VISIBLE
        // 圆形首字母占位头像
        val sizePx = if (holder.avatarImage.width > 0) holder.avatarImage.width else 80
        val placeholder = createLetterAvatar(displayName, sizePx)
        // 头像加载：使用 senderFaceUrl
        val avatarUrl = sanitizeUrl(msg.senderFaceUrl)
        // sanitizeUrl turns anything but an http(s) URL into null, so local paths also get the
        // letter avatar. GIF avatars are not loaded at all and show the letter avatar instead.
        if (!avatarUrl.isNullOrBlank()) {
            // GIF 头像直接使用首字母占位
            if (isGifUrl(avatarUrl)) {
                holder.avatarImage.load(placeholder)
            } else {
                holder.avatarImage.load(avatarUrl) {
                    transformations(CircleCropTransformation())
                    placeholder(placeholder)
                    error(placeholder)
                }
            }
        } else {
            holder.avatarImage.load(placeholder)
        }

        // 视频时长/大小默认隐藏
        holder.tvVideoDuration.visibility = View.GONE
        holder.tvVideoDuration.text = ""
        holder.tvVideoSize.visibility = View.GONE
        holder.tvVideoSize.text = ""

        when (msg.contentType) {
            // 图片
            102 -> {
                holder.tvMessage.visibility = View.GONE
                holder.tvMessage.setCompoundDrawables(null, null, null, null)
                holder.tvMessage.compoundDrawablePadding = 0
                holder.mediaContainer.visibility = View.VISIBLE
                holder.ivVideoPlay.visibility = View.GONE
                holder.cardContainer.visibility = View.GONE
                holder.audioContainer.visibility = View.GONE
                // 恢复默认尺寸与裁剪模式
                holder.ivContentImage.layoutParams = holder.ivContentImage.layoutParams.apply {
                    width = dpToPx(holder.ivContentImage, 160)
                    height = dpToPx(holder.ivContentImage, 200)
                }
                // Image rows force a fixed 160x200dp center-cropped box, because a sticker
                // previously bound to the same ImageView may have left a 160x160 fit-center setup
                // behind.
                holder.ivContentImage.adjustViewBounds = false
                holder.ivContentImage.scaleType = ImageView.ScaleType.CENTER_CROP
                // Prefers the big picture, then the source picture, then the local source path. A
                // local path fails sanitizeUrl, so such messages fall back to the text label
                // below.
                val p = msg.pictureElem
                val raw = p?.bigPicture?.url
                    ?: p?.sourcePicture?.url
                    ?: p?.sourcePath
                val url = sanitizeUrl(raw)
                if (!url.isNullOrBlank()) {
                    holder.ivContentImage.load(url)
                    holder.ivContentImage.setOnClickListener { v -> launchMediaViewer(v.context, msg) }
                    holder.mediaContainer.setOnClickListener { v -> launchMediaViewer(v.context, msg) }
                } else {
                    // 回退
                    holder.tvMessage.visibility = View.VISIBLE
                    holder.mediaContainer.visibility = View.GONE
                    holder.ivContentImage.setImageDrawable(null)
                    holder.tvMessage.text = "[图片]"
                    holder.tvMessage.setCompoundDrawables(null, null, null, null)
                    holder.tvMessage.compoundDrawablePadding = 0
                }
            }

            // 视频
            104 -> {
                holder.tvMessage.visibility = View.GONE
                holder.tvMessage.setCompoundDrawables(null, null, null, null)
                holder.tvMessage.compoundDrawablePadding = 0
                holder.mediaContainer.visibility = View.VISIBLE
                holder.ivVideoPlay.visibility = View.VISIBLE
                holder.cardContainer.visibility = View.GONE
                holder.audioContainer.visibility = View.GONE
                holder.tvVideoDuration.visibility = View.GONE
                holder.tvVideoSize.visibility = View.GONE

                // 设置视频媒体容器的尺寸与图片一致
                holder.ivContentImage.layoutParams = holder.ivContentImage.layoutParams.apply {
                    width = dpToPx(holder.ivContentImage, 160)
                    height = dpToPx(holder.ivContentImage, 200)
                }
                holder.ivContentImage.adjustViewBounds = false
                holder.ivContentImage.scaleType = ImageView.ScaleType.CENTER_CROP

                val v = msg.videoElem
                // Only the snapshot decides whether the media box is shown. The viewer opened on
                // tap is built from the video URL, so a video whose URL is not http(s) shows a
                // cover, but tapping it opens nothing.
                val snapshotUrl = sanitizeUrl(v?.snapshotUrl ?: v?.snapshotPath)
                if (!snapshotUrl.isNullOrBlank()) {
                    holder.ivContentImage.load(snapshotUrl)
                    // Duration in seconds and size in bytes each appear only when positive; for
                    // example, 125 seconds and 5,000,000 bytes read 02:05 and 4MB.
                    val durationSec = msg.videoElem?.duration ?: 0L
                    val sizeBytes = msg.videoElem?.videoSize ?: 0L
                    if (durationSec > 0) {
                        holder.tvVideoDuration.text = formatVideoDuration(durationSec.toInt())
                        holder.tvVideoDuration.visibility = View.VISIBLE
                    }
                    if (sizeBytes > 0) {
                        holder.tvVideoSize.text = formatFileSize(sizeBytes)
                        holder.tvVideoSize.visibility = View.VISIBLE
                    }
                    holder.ivContentImage.setOnClickListener { vw -> launchMediaViewer(vw.context, msg) }
                    holder.ivVideoPlay.setOnClickListener { vw -> launchMediaViewer(vw.context, msg) }
                    holder.mediaContainer.setOnClickListener { vw -> launchMediaViewer(vw.context, msg) }
                } else {
                    // 回退
                    holder.tvMessage.visibility = View.VISIBLE
                    holder.mediaContainer.visibility = View.GONE
                    holder.ivVideoPlay.visibility = View.GONE
                    holder.ivContentImage.setImageDrawable(null)
                    holder.tvMessage.text = "[视频]"
                    holder.tvMessage.setCompoundDrawables(null, null, null, null)
                    holder.tvMessage.compoundDrawablePadding = 0
                }
            }

            // 文件
            105 -> {
                holder.tvMessage.visibility = View.VISIBLE
                holder.mediaContainer.visibility = View.GONE
                holder.ivVideoPlay.visibility = View.GONE
                holder.cardContainer.visibility = View.GONE
                holder.audioContainer.visibility = View.GONE
                // 显示文件名并添加图标
                holder.tvMessage.text = buildDisplayText(msg)
                val iconRes = getFileIconRes(msg.fileElem?.fileName, null)
                val drawable = ContextCompat.getDrawable(holder.itemView.context, iconRes)
                drawable?.let {
                    // setCompoundDrawables draws nothing without explicit bounds, so the icon is
                    // given a 32dp square first.
                    it.setBounds(0, 0, dpToPx(holder.tvMessage, 32), dpToPx(holder.tvMessage, 32))
                    holder.tvMessage.setCompoundDrawables(it, null, null, null)
                }
                holder.tvMessage.compoundDrawablePadding = dpToPx(holder.tvMessage, 8)
                // Opens a file by trying, in order: the message's local filePath,
                // Downloads/DKChat/<name>, Downloads/<name>, and finally a download of the source
                // URL. The first location that holds a regular file wins.
                holder.tvMessage.setOnClickListener { v ->
                    try {
                        val context = v.context
                        val fileElem = msg.fileElem
                        val filePath = fileElem?.filePath
                        // Only the last path segment is used for the folder lookups and the
                        // download destination. Empty, . and .. names become a fixed fallback
                        // name.
                        val fileName = baseFileName(fileElem?.fileName)
                        val sourceUrl = sanitizeUrl(fileElem?.sourceUrl)

                        // 优先用本地已下载文件路径
                        if (!filePath.isNullOrBlank()) {
                            val file = File(filePath)
                            if (file.exists() && file.isFile) {
                                openFileWithChooser(context, file, fileName, null)
                                return@setOnClickListener
                            }
                        }

                        // 其次检查下载目录是否已有同名文件
                        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        // Same path that startDownloadAndOpen downloads into, so a file fetched
                        // after an earlier tap is found here.
                        val dkDownloadsFile = File(downloads, "DKChat/$fileName")
                        if (dkDownloadsFile.exists() && dkDownloadsFile.isFile) {
                            openFileWithChooser(context, dkDownloadsFile, fileName, null)
                            return@setOnClickListener
                        }

                        val fallbackDownload = File(downloads, fileName)
                        if (fallbackDownload.exists() && fallbackDownload.isFile) {
                            openFileWithChooser(context, fallbackDownload, fileName, null)
                            return@setOnClickListener
                        }

                        // 尝试权限后下载打开
                        val act = context as? Activity
                        // Below API 29, without the write permission, the permission is requested
                        // and the tap ends, so the user must tap again after granting. A
                        // non-Activity context skips this check.
                        if (act != null && !hasStoragePermission(context)) {
                            requestStoragePermission(act)
                            return@setOnClickListener
                        }
                        if (!sourceUrl.isNullOrBlank()) {
                            startDownloadAndOpen(context, sourceUrl, fileName)
                        } else {
                            if(context is Activity){
                                ToastUtils.showToast(context,  "暂无可用下载链接")
                            }else{
                                Toast.makeText(context, "暂无可用下载链接", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (_: Exception) {}
                }
            }

            // 表情
            115 -> {
                holder.tvMessage.visibility = View.GONE
                holder.tvMessage.setCompoundDrawables(null, null, null, null)
                holder.tvMessage.compoundDrawablePadding = 0
                holder.mediaContainer.visibility = View.VISIBLE
                holder.ivVideoPlay.visibility = View.GONE
                holder.cardContainer.visibility = View.GONE
                holder.audioContainer.visibility = View.GONE
                // 表情保持统一尺寸
                holder.ivContentImage.layoutParams = holder.ivContentImage.layoutParams.apply {
                    width = dpToPx(holder.ivContentImage, 160)
                    height = dpToPx(holder.ivContentImage, 160)
                }
                // Stickers use a square 160dp fit-center box so the whole sticker stays visible;
                // the image and video branches set their own size again when they bind.
                holder.ivContentImage.adjustViewBounds = false
                holder.ivContentImage.scaleType = ImageView.ScaleType.FIT_CENTER
                val rawData = msg.faceElem?.data
                val url = sanitizeUrl(rawData)
                if (!url.isNullOrBlank()) {
                    holder.ivContentImage.load(url) {
                        placeholder(R.drawable.bg_media_placeholder)
                        error(R.drawable.bg_media_placeholder)
                    }
                    // 点击表情进入全屏预览
                    holder.ivContentImage.setOnClickListener { vw -> launchMediaViewer(vw.context, msg) }
                    holder.mediaContainer.setOnClickListener { vw -> launchMediaViewer(vw.context, msg) }
                } else {
                    // 回退
                    holder.tvMessage.visibility = View.VISIBLE
                    holder.mediaContainer.visibility = View.GONE
                    holder.ivContentImage.setImageDrawable(null)
                    holder.tvMessage.text = "[表情]"
                    holder.tvMessage.setCompoundDrawables(null, null, null, null)
                    holder.tvMessage.compoundDrawablePadding = 0
                }
            }

            // 名片
            108 -> {
                holder.tvMessage.visibility = View.GONE
                holder.tvMessage.setCompoundDrawables(null, null, null, null)
                holder.tvMessage.compoundDrawablePadding = 0
                holder.mediaContainer.visibility = View.GONE
                holder.ivVideoPlay.visibility = View.GONE
                holder.cardContainer.visibility = View.VISIBLE
                holder.audioContainer.visibility = View.GONE
                // Missing card fields become a default name and an empty user id. A blank faceURL
                // turns into null in sanitizeUrl and gives the letter avatar.
                val c = msg.cardElem
                val name = c?.nickname ?: "未知用户"
                val faceUrl = sanitizeUrl(c?.faceURL ?: "")
                val cardUserID = c?.userID ?: ""
                holder.tvCardNickname.text = name
                holder.tvCardHint.text = "[个人名片]"
                val sizePx = if (holder.ivCardAvatar.width > 0) holder.ivCardAvatar.width else 80
                val placeholder = createLetterAvatar(name, sizePx)
                if (!faceUrl.isNullOrBlank()) {
                    if (isGifUrl(faceUrl)) {
                        holder.ivCardAvatar.load(placeholder)
                    } else {
                        holder.ivCardAvatar.load(faceUrl) {
                            transformations(CircleCropTransformation())
                            placeholder(placeholder)
                            error(placeholder)
                        }
                    }
                } else {
                    holder.ivCardAvatar.load(placeholder)
                }
                // 点击名片卡跳转到用户资料界面
                holder.cardContainer.setOnClickListener { v ->
                    val context = v.context
                    val selfUser = UserManager.getCurrentUser(context)
                    // A card for the current account opens the own QR code page instead of a
                    // profile; the check compares the current user's account with the card's
                    // userID.
                    if (selfUser != null && selfUser.account == cardUserID) {
                        // 跳转到自己的二维码页面
                        val intent = Intent(context, MyQrCodeActivity::class.java)
                        context.startActivity(intent)
                    } else {
                        // 跳转到用户信息页面
                        val intent = Intent(context, UserInfoActivity::class.java).apply {
                            putExtra("extra_account", cardUserID)
                        }
                        context.startActivity(intent)
                    }
                }
            }
            // 语音
            103 -> {
                holder.tvMessage.visibility = View.GONE
                holder.tvMessage.setCompoundDrawables(null, null, null, null)
                holder.tvMessage.compoundDrawablePadding = 0
                holder.mediaContainer.visibility = View.GONE
                holder.ivVideoPlay.visibility = View.GONE
                holder.cardContainer.visibility = View.GONE
                holder.audioContainer.visibility = View.VISIBLE

                val sound = msg.soundElem
                val messageId = msg.clientMsgID
                // The remote URL is preferred over the local path, and this value is not passed
                // through sanitizeUrl. If the sound, the id or the path is missing, the audio area
                // stays visible but gets no labels or listeners.
                val audioUrl = sound?.sourceUrl ?: sound?.soundPath

                if (sound != null && messageId != null && audioUrl != null) {
                    // Seconds to milliseconds: a 12-second clip gives 12000, shown as total time
                    // 0:12.
                    val durationMs = sound.duration * 1000

                    holder.tvAudioDuration.text = "语音消息 (${sound.duration})"
                    holder.tvTotalTime.text = formatTime(durationMs)
                    holder.tvCurrentTime.text = "0:00"

                    val audioManager = AudioPlayerManager.getInstance()
                    val info = audioManager.getAudioInfo(messageId)
                    // The pause icon appears only if the manager is currently playing this very
                    // message. A stored position from earlier playback still restores the progress
                    // bar.
                    val isNowPlaying = audioManager.getCurrentPlayingMessageId() == messageId && info?.playState == AudioPlayerManager.PlayState.PLAYING
                    val currentPos = info?.currentPosition ?: 0L
                    updateAudioUI(holder, isNowPlaying, currentPos, durationMs.toLong())

                    holder.ivAudioPlay.setOnClickListener {
                        audioManager.playOrPause(holder.itemView.context, messageId, audioUrl, durationMs.toLong())
                    }
                    holder.audioContainer.setOnClickListener {
                        holder.ivAudioPlay.performClick()
                    }

                    holder.seekBarAudio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                            if (fromUser) {
                                // Maps the 0-100 bar to milliseconds while the user drags:
                                // progress 40 on a 12000 ms clip gives 4800 ms, shown as 0:04. The
                                // seek itself is applied only on release.
                                val seekTime = (progress.toLong() * durationMs) / 100
                                holder.tvCurrentTime.text = formatTime(seekTime)
                            }
                        }
                        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar?) {
                            val seekTime = (holder.seekBarAudio.progress.toLong() * durationMs) / 100
                            // The seek is ignored unless this message is the one the manager is
                            // playing; otherwise only the time label has changed.
                            if (audioManager.getCurrentPlayingMessageId() == messageId) {
                                audioManager.seekTo(messageId, seekTime)
                            }
                        }
                    })

                    // Callbacks are keyed by message id in the shared manager. The boundMessageId
                    // check drops updates that arrive after the row was rebound to another
                    // message, and resetHolderViews removes the callbacks.
                    audioManager.setOnPlayStateChangedListener(messageId) { _, state, position, duration ->
                        if (holder.boundMessageId != messageId) return@setOnPlayStateChangedListener
                        updateAudioUI(holder, state == AudioPlayerManager.PlayState.PLAYING, position, duration)
                    }

                    audioManager.setOnProgressUpdateListener(messageId) { _, position, duration ->
                        if (holder.boundMessageId != messageId) return@setOnProgressUpdateListener
                        updateProgress(holder, position, duration)
                    }
                }
            }
            else -> {
                holder.tvMessage.visibility = View.VISIBLE
                holder.tvMessage.setCompoundDrawables(null, null, null, null)
                holder.tvMessage.compoundDrawablePadding = 0
                holder.mediaContainer.visibility = View.GONE
                holder.ivVideoPlay.visibility = View.GONE
                holder.cardContainer.visibility = View.GONE
                holder.audioContainer.visibility = View.GONE
                holder.tvMessage.text = buildDisplayText(msg)
            }
        }
    }

    // 将dp转为px
    private fun dpToPx(view: View, dp: Int): Int {
        // Integer-dp version of dp(): 160dp at density 2.75 gives 440px, truncated.
        val scale = view.context.resources.displayMetrics.density
        return (dp * scale).toInt()
    }

    private fun buildDisplayText(msg: Message): String {
        // A quote shows its own text first, then the quoted message's text, else a label. The card
        // type gives an empty string, and unlisted types fall back to the text element's content
        // or an empty string.
        return when (msg.contentType) {
            // 引用
            114 -> {
                val quoteText = msg.quoteElem?.text
                if (!quoteText.isNullOrBlank()) {
                    quoteText
                } else {
                    val quoted = msg.quoteElem?.quoteMessage
                    quoted?.textElem?.content ?: "[引用]"
                }
            }
            // 文本
            101 -> msg.textElem?.content ?: ""

            // 语音
            103 -> {
                // Sound duration is in seconds here, so 12 is rendered as [语音] 12 followed by a
                // double quote mark.
                val dur = msg.soundElem?.duration ?: 0L
                "[语音] ${dur}\""
            }
            // 文件
            105 -> {

                val name = msg.fileElem?.fileName
                if (!name.isNullOrBlank()) {
                    "[文件] $name"
                } else {
                    "[文件]"
                }
            }
            109 -> "[位置]"
            115 -> "[表情]"
            107 -> "[聊天记录]"
            108 -> ""
            else -> msg.textElem?.content ?: ""
        }
    }

    /**
     * Treats values below 10,000,000,000 as seconds and larger ones as milliseconds, then formats
     * them as yyyy-MM-dd HH:mm; null counts as 0. Calls in this class that pass a non-null Long
     * resolve to the other formatTime overload instead.
     */
    private fun formatTime(ts: Long?): String {

        val t = ts ?: 0L
        val ms = if (t < 10_000_000_000L) t * 1000 else t
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(ms))
    }

    /**
     * Reformats a yyyy-MM-dd HH:mm:ss string to minute precision. Blank input gives an empty
     * string, and input that fails to parse is returned unchanged.
     */
    private fun formatDate(dateStr: String?): String {
        if (dateStr.isNullOrBlank()) return ""
        return try {
            val inFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val d = inFmt.parse(dateStr)
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(d)
        } catch (e: Exception) {
            dateStr
        }
    }

    /**
     * Fills a circle with a color picked from the name, then draws the name's first non-space
     * character, upper-cased, in white at half the size. A null or blank name shows #.
     */
    private fun createLetterAvatar(name: String?, sizePx: Int): Drawable {
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "#"
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pickColorForName(name)
        }
        val r = sizePx.toFloat() / 2f
        canvas.drawCircle(r, r, r, bgPaint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = sizePx * 0.5f
            textAlign = Paint.Align.CENTER
        }
        val fm = textPaint.fontMetrics
        // ascent is negative and descent positive, so subtracting their average shifts the
        // baseline down until the glyph box is vertically centered on r.
        val baseline = r - (fm.ascent + fm.descent) / 2
        canvas.drawText(initial, r, baseline, textPaint)
        return BitmapDrawable(bmp)
    }

    private fun pickColorForName(name: String?): Int {
        val palette = intArrayOf(
            0xFF6C8CFF.toInt(), 0xFF57C7A4.toInt(),
            0xFFFF8A65.toInt(), 0xFF9575CD.toInt(),
            0xFF4DB6AC.toInt(), 0xFFFFB74D.toInt(),
            0xFF64B5F6.toInt(), 0xFF81C784.toInt()
        )
        // Masking the sign bit keeps the index non-negative: a hashCode of -5 becomes 2147483643,
        // and 2147483643 % 8 = 3 picks the fourth color. A null name always gets the first color.
        val hash = (name?.hashCode() ?: 0) and 0x7fffffff
        return palette[hash % palette.size]
    }

    private fun createPlaceholderDrawable(text: String, context: Context): Drawable {
        // Draws a fixed 200x150 grey card with the text centered at (100, 75), using the same
        // baseline math as the letter avatar.
        val bmp = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFCCCCCC.toInt() }
        canvas.drawRect(0f, 0f, 200f, 150f, paint)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF444444.toInt()
            textSize = 24f
            textAlign = Paint.Align.CENTER
        }
        val fm = tp.fontMetrics
        val baseline = 75f - (fm.ascent + fm.descent) / 2
        canvas.drawText(text, 100f, baseline, tp)
        return BitmapDrawable(context.resources, bmp)
    }

    /**
     * Minutes and seconds, both padded to two digits: 125 gives 02:05. Minutes keep counting past
     * 59 instead of rolling into hours, so 3700 gives 61:40.
     */
    private fun formatVideoDuration(seconds: Int): String {
        val m = seconds / 60
        val s = seconds % 60
        return String.format("%02d:%02d", m, s)
    }

    private fun formatFileSize(bytes: Long): String {
        // Each step divides by 1024 with truncation: 1536 bytes gives 1KB, and 5,000,000 bytes
        // gives 4MB. No unit above MB is used.
        if (bytes < 1024) return "${bytes}B"
        val kb = bytes / 1024
        if (kb < 1024) return "${kb}KB"
        val mb = kb / 1024
        return "${mb}MB"
    }

    // ---------- 音频播放相关方法 ----------
    internal fun formatTime(timeMs: Long): String {
        // Playback clock text: 65000 ms gives 1:05, and any remainder below a second is dropped.
        val totalSeconds = (timeMs / 1000).toInt()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%d:%02d", minutes, seconds)
    }

    /**
     * Swaps the play or pause icon, forces a white tint and refreshes the progress. Both the bind
     * and the play-state callback go through here.
     */
    internal fun updateAudioUI(holder: ViewHolder, isPlaying: Boolean, currentPosition: Long, totalDuration: Long) {
        // 更新播放按钮
        holder.ivAudioPlay.setImageResource(
            if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play_arrow
        )
        holder.ivAudioPlay.setColorFilter(Color.WHITE)

        // 更新进度条
        updateProgress(holder, currentPosition, totalDuration)
    }

    internal fun updateProgress(holder: ViewHolder, currentPosition: Long, totalDuration: Long) {
        // Percentage for the 0-100 bar: position 3000 of 12000 ms gives 25. A zero or negative
        // duration keeps the bar at 0.
        val progress = if (totalDuration > 0) {
            ((currentPosition * 100) / totalDuration).toInt()
        } else {
            0
        }
        holder.seekBarAudio.progress = progress
        // 更新当前播放时间文本
        holder.tvCurrentTime.text = formatTime(currentPosition)
    }

    private fun sanitizeUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val trimmed = url.trim()
        val prefixes = listOf("http://", "https://")
        return if (prefixes.any { trimmed.startsWith(it) }) trimmed else null
    }

    /**
     * True for URLs ending in .gif in any letter case, or containing .gif? before a query string.
     */
    private fun isGifUrl(url: String): Boolean =
        url.endsWith(".gif", ignoreCase = true) || url.contains(".gif?")

    /**
     * Opens the viewer over every image, sticker and video in the whole list so the user can swipe
     * between them, starting at the tapped message. If the tapped message produced no media item,
     * nothing opens.
     */
    private fun launchMediaViewer(context: Context, msg: Message) {
        // 取当前适配器所有媒体项，保证可左右切换
        val items = collectMediaItems()
        if (items.isNotEmpty()) {
            // With duplicate client message ids, the first match is used.
            val startIndex = items.indexOfFirst { it.id == msg.clientMsgID }
            if (startIndex >= 0) {
                MediaViewerActivity.start(context, items, startIndex)
            }
        }
    }

    private fun collectMediaItems(): List<MediaItem> {
        val list = mutableListOf<MediaItem>()
        // Reparses every stored favorite on each call. Entries that fail to parse or have no
        // usable URL are skipped silently, so viewer indexes do not line up with adapter
        // positions.
        favoriteList.forEach { fav ->
            try {
                // 解析（兼容包裹结构）
                val wrapper = gson.fromJson(fav.message, MutableMap::class.java)!!
                val tmp = if (wrapper.containsKey("originalMessage")) {
                    val orig = wrapper["originalMessage"]
                    gson.toJson(orig)
                } else fav.message
                val m = gson.fromJson(tmp, Message::class.java)!!
                val senderName = resolveDisplayName(m)
                when (m.contentType) {
                    // 图片
                    102 -> {
                        val p = m.pictureElem
                        val raw = p?.bigPicture?.url ?: p?.sourcePicture?.url ?: p?.sourcePath
                        val safe = sanitizeUrl(raw)
                        if (!safe.isNullOrBlank()) list.add(
                            MediaItem(
                                id = m.clientMsgID ?: "",
                                type = MediaType.IMAGE,
                                url = safe,
                                senderName = senderName,
                                timestamp = m.sendTime,
                                title = senderName,
                                senderId = m.sendID,
                                width = p?.bigPicture?.width ?: p?.sourcePicture?.width ?: 0,
                                height = p?.bigPicture?.height ?: p?.sourcePicture?.height ?: 0
                            )
                        )
                    }
                    // 表情
                    115 -> {
                        // Stickers go to the viewer as images of unknown size.
                        val f = m.faceElem
                        val safe = sanitizeUrl(f?.data)
                        if (!safe.isNullOrBlank()) list.add(
                            MediaItem(
                                id = m.clientMsgID ?: "",
                                type = MediaType.IMAGE,
                                url = safe,
                                senderName = senderName,
                                timestamp = m.sendTime,
                                title = senderName,
                                senderId = m.sendID,
                                width = 0,
                                height = 0
                            )
                        )
                    }
                    // 视频
                    104 -> {
                        val v = m.videoElem
                        // A video item needs an http(s) video URL, while the cover may be null.
                        // Width and height come from the snapshot.
                        val videoUrl = sanitizeUrl(v?.videoUrl ?: v?.videoPath)
                        val coverUrl = sanitizeUrl(v?.snapshotUrl ?: v?.snapshotPath)
                        if (!videoUrl.isNullOrBlank()) list.add(
                            MediaItem(
                                id = m.clientMsgID ?: "",
                                type = MediaType.VIDEO,
                                url = videoUrl,
                                thumbnailUrl = coverUrl,
                                senderName = senderName,
                                timestamp = m.sendTime,
                                title = senderName,
                                senderId = m.sendID,
                                width = v?.snapshotWidth ?: 0,
                                height = v?.snapshotHeight ?: 0
                            )
                        )
                    }
                    else -> {}
                }
            } catch (_: Exception) {}
        }
        return list
    }
    
    // ---------- 删除功能相关方法 ----------
    
    private fun showDeleteConfirmationDialog(context: Context, favoriteItem: FavoriteItem, position: Int) {
        // The item is deleted only from the positive button; cancel just closes the dialog.
        AlertDialog.Builder(context)
            .setTitle("确认删除")
            .setMessage("确定要删除这条收藏消息吗？")
            .setPositiveButton("确定") { dialog, _ ->
                deleteFavoriteMessage(context, favoriteItem, position)
                dialog.dismiss()
            }
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }
    
    private fun deleteFavoriteMessage(context: Context, favoriteItem: FavoriteItem, position: Int) {
        // The removal runs on Dispatchers.IO. List changes and toasts go through Dispatchers.Main,
        // since the adapter must be touched on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 使用异步网络删除方法
                val fm = FavoriteManager.getInstance(context)
                // A null id ends the coroutine without any message to the user. The returned flag
                // chooses between removing the row with a toast and a failure toast.
                val success = fm.removeFavoriteById(favoriteItem.id?: return@launch)

                if (success) {
                    // 更新UI回到主线程
                    withContext(Dispatchers.Main) {
                        // Looks up the item's current position; later rows are rebound so theirs stay right.
                        val index = favoriteList.indexOfFirst { it.id == favoriteItem.id }
                        if (index != -1) {
                            favoriteList.removeAt(index)
                            notifyItemRemoved(index)
                            notifyItemRangeChanged(index, favoriteList.size - index)
                        }
                        if(context is Activity){
                            ToastUtils.showToast(context, "已删除收藏消息")
                        }else{
                            Toast.makeText(context, "已删除收藏消息", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    // 批量删除功能
    fun deleteSelectedItems(context: Context) {
        // Checks the selection before asking. The count shown in the dialog is the size when the
        // dialog opens.
        if (selectedItems.isEmpty()) {
            if(context is Activity){
                ToastUtils.showToast(context, "请选择要删除的消息")
            }else{
                Toast.makeText(context, "请选择要删除的消息", Toast.LENGTH_SHORT).show()
            }
            return
        }
        
        AlertDialog.Builder(context)
            .setTitle("确认删除")
            .setMessage("确定要删除选中的 ${selectedItems.size} 条消息吗？")
            .setPositiveButton("确定") { dialog, _ ->
                val selectedFavorites = getSelectedItems()
                // The selected items are copied before the coroutine starts, so later selection
                // changes do not alter what gets deleted. Each removal is awaited in turn and
                // successes are counted.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val fm = FavoriteManager.getInstance(context)
                        var successCount = 0
                        
                        selectedFavorites.forEach { favoriteItem ->
                            if (fm.removeFavorite(favoriteItem)) {
                                successCount++
                            }
                        }
                        
                        // Once at least one removal succeeded, every selected entry still in
                        // favoriteList is removed from it by an equals lookup. clearSelection then
                        // empties the set, reports zero and rebinds all rows.
                        if (successCount > 0) {

                            withContext(Dispatchers.Main) {
                                selectedFavorites.forEach { item ->
                                    val index = favoriteList.indexOf(item)
                                    if (index != -1) {
                                        favoriteList.removeAt(index)
                                        notifyItemRemoved(index)
                                    }
                                }
                                clearSelection()
                                if(context is Activity){
                                    ToastUtils.showToast(context, "已删除${successCount}条收藏消息")
                                }else{
                                    Toast.makeText(context, "已删除${successCount}条收藏消息", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // The dialog closes right away, and the outcome arrives later as a toast.
                dialog.dismiss()
            }
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    // ---------- 文件打开/下载 辅助 ----------
    private fun getFileIconRes(fileName: String?, fileType: String?): Int {
        // 目前所有文件类型使用同一图标
        return R.drawable.file_present_24px
    }

    /**
     * Keeps only the part after the last slash or backslash, so a/b\c.txt gives c.txt. Empty, .
     * and .. give the fixed fallback name.
     */
    private fun baseFileName(name: String?): String {
        val base = name?.substringAfterLast('/')?.substringAfterLast('\\')?.trim().orEmpty()
        return if (base.isEmpty() || base == "." || base == "..") "文件" else base
    }

    private fun hasStoragePermission(context: Context): Boolean {
        // API 29 and above always count as granted; below that, the runtime WRITE_EXTERNAL_STORAGE
        // grant decides.
        return if (Build.VERSION.SDK_INT >= 29) true
        else ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestStoragePermission(activity: Activity) {
        // The request is only made below API 29, and the result goes to the host activity's
        // permission callback with request code 1001.
        if (Build.VERSION.SDK_INT < 29) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1001
            )
        }
    }

    private fun guessMimeType(fileName: String?, fileType: String?): String {
        val name = fileName?.lowercase(Locale.getDefault()) ?: ""
        val type = fileType?.lowercase(Locale.getDefault()) ?: ""
        return when {
            type == "apk" || name.endsWith(".apk") -> "application/vnd.android.package-archive"
            name.endsWith(".pdf") -> "application/pdf"
            name.endsWith(".doc") || name.endsWith(".docx") -> "application/msword"
            name.endsWith(".xls") || name.endsWith(".xlsx") -> "application/vnd.ms-excel"
            name.endsWith(".ppt") || name.endsWith(".pptx") -> "application/vnd.ms-powerpoint"
            name.endsWith(".txt") -> "text/plain"
            else -> {
                val ext = name.substringAfterLast('.', "")
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
            }
        }
    }

    /**
     * Shares the file through the FileProvider authority made of the package name plus
     * .fileprovider, falling back to a file Uri if that call throws, and always shows a chooser. A
     * failure shows a toast and returns false.
     */
    private fun openFileWithChooser(context: Context, file: File, fileName: String?, fileType: String?): Boolean {
        val mime = guessMimeType(fileName, fileType)
        return try {
            val uri = try {
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            } catch (_: Exception) {
                Uri.fromFile(file)
            }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "选择应用打开"))
            true
        } catch (e: Exception) {
            if(context is Activity){
                ToastUtils.showToast(context,  "无法打开文件：${e.message}")
            }else{
                Toast.makeText(context, "无法打开文件：${e.message}", Toast.LENGTH_LONG).show()
            }
            false
        }
    }

    /**
     * Enqueues a DownloadManager request into Downloads/DKChat/<name> over Wi-Fi or mobile data,
     * with a completion notification, and records the task in DownloadTaskStore; this method does
     * not open the file itself. A failure to record is ignored, while a failure to enqueue shows a
     * toast.
     */
    private fun startDownloadAndOpen(context: Context, url: String, fileName: String) {
        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "DKChat/$fileName")
                .setVisibleInDownloadsUi(true)
            val downloadId = dm.enqueue(req)
            try {
                DownloadTaskStore.recordEnqueued(
                    context = context,
                    downloadId = downloadId,
                    url = url,
                    fileName = fileName,
                    destinationSubPath = "DKChat/$fileName",
                    mimeType = guessMimeType(fileName, null)
                )
            } catch (_: Exception) {}

            if(context is Activity){
                ToastUtils.showToast(context,  "已添加到下载任务：$fileName")
            }else{
                Toast.makeText(context, "已添加到下载任务：$fileName", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            if(context is Activity){
                ToastUtils.showToast(context,  "下载失败：${e.message}")
            }else{
                Toast.makeText(context, "下载失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ---------- 展示名称解析（备注 + 昵称） ----------
    private fun resolveDisplayName(msg: Message): String {
        // Priority: remark with the nickname in parentheses, remark alone, nickname, raw sender
        // id, then a fixed label. Example: remark Remark and nickname Nick give Remark(Nick).
        val sendId = msg.sendID ?: ""
        val remark = FriendUtils.getRemarkName(sendId)
        val nick = msg.senderNickname ?: ""

        return when {
            !remark.isNullOrEmpty() && nick.isNotEmpty() -> "$remark($nick)"
            !remark.isNullOrEmpty() -> remark
            nick.isNotEmpty() -> nick
            sendId.isNotEmpty() -> sendId
            else -> "Unknown User"
        }
    }

    /**
     * 计算收藏消息所属会话ID（conversationId）
     * - 群聊：以 groupID 为会话ID
     * - 单聊：使用 si_userA_userB 形式，userA_userB 按字典序排序
     */
    private fun computeConversationIdForMessage(msg: Message): String? {
        // Example: logged in as u2, a message from u1 to u2 gives other = u1 and sorted ids u1,
        // u2, so the result is si_u1_u2. A group message returns its groupID directly. An empty
        // own or other id, or any exception, yields null.
        return try {
            val me = OpenIMInitializer.getLoginUserID() ?: ""
            val groupId = msg.groupID
            if (!groupId.isNullOrEmpty()) return groupId
            val sender = msg.sendID ?: ""
            val receiver = msg.recvID ?: ""
            val other = if (sender == me) receiver else sender
            if (me.isEmpty() || other.isEmpty()) return null
            val (a, b) = listOf(me, other).sorted()
            "si_${a}_${b}"
        } catch (_: Exception) { null }
    }

    private fun resolveSessionTypeAndSourceID(conversationId: String?): Pair<Int, String>? {
        // Splits an si_ id back into its two user ids and picks the one that is not the logged-in
        // user, returning session type 1 with that id; any other id comes back unchanged with
        // session type 3. For si_u1_u2 while logged in as u2, the result is (1, u1).
        if (conversationId.isNullOrBlank()) return null
        return try {
            if (conversationId.startsWith("si_")) {
                val parts = conversationId.removePrefix("si_").split("_")
                if (parts.size < 2) return null
                val me = OpenIMInitializer.getLoginUserID()
                val other = if (parts[0] == me) parts[1] else parts[0]
                Pair(1, other)
            } else {
                Pair(3, conversationId)
            }
        } catch (_: Exception) { null }
    }

    /**
     * The full Message is stored in ForwardMessageHolder, and only the returned id travels in the
     * intent.
     */
    private fun forwardFavoriteMessage(context: Context, message: Message) {
        try {
            // 将消息暂存到 ForwardMessageHolder，仅通过 Intent 传递其ID
            val id = ForwardMessageHolder.put(message)
            val intent = Intent(context, ForwardMessageActivity::class.java).apply {
                putExtra("forward_holder_id", id)
                // 传递当前 conversationId（若有）
                currentConversationId?.let { putExtra("current_conversation_id", it) }
            }
            // invoke returns Unit, which is non-null, so the elvis branch starts the activity only
            // when no handler was set.
            onForwardIntent?.invoke(intent) ?: context.startActivity(intent)
        } catch (e: Exception) {
            if(context is Activity){
                ToastUtils.showToast(context, "转发失败: ${e.message}")
            }else{
                Toast.makeText(context, "转发失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            e.printStackTrace()
        }
    }
}
