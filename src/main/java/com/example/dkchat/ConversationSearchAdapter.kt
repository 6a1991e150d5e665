/*
 * Binds message search results into cards built from the favorites item layout, showing a sender
 * name, highlighted preview text, a send time, an avatar and, for image and video messages, a
 * thumbnail. Callers fill the list through updateMessages or appendMessages and set the locate
 * conversation, the highlight keyword and multi-select mode; the keyword and mode setters rebind
 * every row. In normal mode each card's action button opens a popup with locate and forward
 * actions. In multi-select mode a checkbox records up to 20 messages in a key set that
 * getSelectedMessages maps back to messages.
 */
package com.example.dkchat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import coil.dispose

import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FriendUtils

import io.openim.android.sdk.models.Message

/**
 * 使用与收藏相同的UI风格进行渲染的定位消息搜索结果适配器。
 */
class ConversationSearchAdapter(private val messages: MutableList<Message>) :
    RecyclerView.Adapter<ConversationSearchAdapter.ViewHolder>() {

    /**
     * Read when the locate action is tapped, so setConversationId must be called before locating
     * can open the chat.
     */
    private var conversationIdForLocate: String? = null // 用于定位操作的会话ID
    private var isMultiSelectMode: Boolean = false
    /**
     * Holds selection keys built as clientMsgID, or sendID and sendTime joined by a colon when
     * there is no clientMsgID; onBindViewHolder and getSelectedMessages must build the key the
     * same way or selections are lost.
     */
    private val selectedKeys: MutableSet<String> = mutableSetOf()
    /**
     * Receives the current selection count after every checkbox change, and 0 whenever the
     * selection is cleared.
     */
    private var onSelectionChanged: ((Int) -> Unit)? = null

    /**
     * Looks up the views of item_favorite_message once per holder, so binds reuse the references
     * instead of searching the view tree again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: ImageView = itemView.findViewById(R.id.avatarImage)
        val tvSenderName: TextView = itemView.findViewById(R.id.tvSenderName)
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        val mediaContainer: FrameLayout = itemView.findViewById(R.id.mediaContainer)
        val ivContentImage: ImageView = itemView.findViewById(R.id.ivContentImage)
        val ivVideoPlay: ImageView = itemView.findViewById(R.id.ivVideoPlay)
        val cardContainer: LinearLayout = itemView.findViewById(R.id.cardContainer)
        val audioContainer: LinearLayout = itemView.findViewById(R.id.audioContainer)
        val tvFavoriteDate: TextView = itemView.findViewById(R.id.tvFavoriteDate)
        val btnActions: com.google.android.material.button.MaterialButton = itemView.findViewById(R.id.btnActions)
        val checkBoxSelect: CheckBox = itemView.findViewById(R.id.checkBoxSelect)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_favorite_message, parent, false)
        return ViewHolder(view)
    }

    /**
     * Recycled holders keep the previous row's visibility, listeners and images, so every branch
     * below sets each of these explicitly.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val msg = messages[position]
        // Falls back from nickname to sender ID to an empty string, so the name used in the
        // display string is never null.
        val originalSenderName = msg.senderNickname ?: msg.sendID ?: ""
        val uid = msg.sendID ?: ""
        val myId = OpenIMInitializer.getLoginUserID()
        val remarkOrNick = if (uid.isNotEmpty()) FriendUtils.getRemarkName(uid) else null
        // Own messages show as 我 plus the nickname in brackets; for others a non-blank remark
        // leads, with the nickname in brackets. Example: remark "R" and nickname "N" give "R(N)",
        // while no remark gives just "N".
        val senderDisplayName =
            if (uid.isNotEmpty() && uid == myId) {
                if (originalSenderName.isNotBlank()) "我($originalSenderName)" else "我"
            } else {
                if (!remarkOrNick.isNullOrBlank()) {
                    if (originalSenderName.isNotBlank()) "$remarkOrNick($originalSenderName)" else remarkOrNick
                } else {
                    originalSenderName
                }
            }
        // Example: with no clientMsgID, sendID "u1" and sendTime 5 give the key "u1:5".
        val key = msg.clientMsgID ?: (msg.sendID + ":" + msg.sendTime)

        // 发送者姓名
        holder.tvSenderName.text = senderDisplayName

        // 为真实内容布置隐藏不需要的封面
        holder.mediaContainer.visibility = View.GONE
        holder.ivVideoPlay.visibility = View.GONE
        holder.cardContainer.visibility = View.GONE
        holder.audioContainer.visibility = View.GONE
        holder.tvMessage.visibility = View.VISIBLE
        holder.tvMessage.text = applyHighlight(buildDisplayText(msg))

        // 时间标签
        holder.tvFavoriteDate.visibility = View.VISIBLE
        // The time passes through formatSendTime, which accepts both second and millisecond
        // timestamps.
        holder.tvFavoriteDate.text = "发送时间: ${formatSendTime(msg.sendTime)}"

        // 103：语音消息
        val isTheyVoice = (msg.contentType == 103) && (uid != myId)

        if (isMultiSelectMode) {
            // Multi-select mode: hide action button; show checkbox; tapping item toggles check.
            holder.checkBoxSelect.visibility = View.VISIBLE
            holder.btnActions.visibility = View.GONE
            // The checkbox is disabled and dimmed rather than hidden, so the row still shows why
            // it can't be picked.
            holder.checkBoxSelect.isEnabled = !isTheyVoice
            holder.checkBoxSelect.alpha = if (isTheyVoice) 0.4f else 1f
            // Detaches the listener left by an earlier bind before setting the checked state;
            // otherwise the old listener would fire with the previous row's key.
            holder.checkBoxSelect.setOnCheckedChangeListener(null)
            holder.checkBoxSelect.isChecked = selectedKeys.contains(key)
            holder.checkBoxSelect.setOnCheckedChangeListener { _, isChecked ->
                if (isTheyVoice) {
                    holder.checkBoxSelect.isChecked = false
                    com.example.dkchat.utils.ToastUtils.showToast(holder.itemView.context, "不能选择他人的语音消息")
                    return@setOnCheckedChangeListener
                }
                if (isChecked) {
                    // The size check counts only new keys, so re-checking a key already in the set
                    // at the limit of 20 still passes. Unchecking from code re-enters this
                    // listener with isChecked false, which removes nothing.
                    if (selectedKeys.size >= 20 && !selectedKeys.contains(key)) {
                        holder.checkBoxSelect.isChecked = false
                        com.example.dkchat.utils.ToastUtils.showToast(holder.itemView.context, "最多选择20条消息")
                    } else {
                        selectedKeys.add(key)
                    }
                } else selectedKeys.remove(key)
                // Reports the size after every change, including rejected ones, so the count shown
                // by the caller stays equal to the set.
                onSelectionChanged?.invoke(selectedKeys.size)
            }
            // A tap on the card flips the checkbox, which runs the listener above, so card taps
            // and checkbox taps share the same limit and bookkeeping.
            holder.itemView.setOnClickListener {
                if (!isTheyVoice)
                    holder.checkBoxSelect.isChecked = !holder.checkBoxSelect.isChecked
                else
                    com.example.dkchat.utils.ToastUtils.showToast(holder.itemView.context, "不能选择他人的语音消息")
            }
        } else {
            // Normal mode
            holder.checkBoxSelect.visibility = View.GONE
            holder.btnActions.visibility = View.VISIBLE
            holder.btnActions.isEnabled = true
            holder.btnActions.alpha = 1f
            // The popup gets the voice flag so its forward action can refuse another sender's
            // voice message.
            holder.btnActions.setOnClickListener { view ->
                showSearchActionsPopup(holder, msg, isTheyVoice)
            }
            // Clears a multi-select click handler that a recycled holder may still carry.
            holder.itemView.setOnClickListener(null)
        }

        // 生成带首字母的首选头像覆盖并作为占位
        val sizePx = holder.avatarImage.width.takeIf { it > 0 } ?: 80
        val letterAvatar = createLetterAvatar(senderDisplayName, sizePx)

        // 尝试使用服务器头像加载回退
        val faceUrl = sanitizeUrl(msg.senderFaceUrl)
        // Coil shows the letter avatar while loading and on failure, and crops the loaded image to
        // a circle.
        if (!faceUrl.isNullOrBlank()) {
            val iv = holder.avatarImage
            val loader = coil.Coil.imageLoader(iv.context)
            val req = coil.request.ImageRequest.Builder(iv.context)
                .data(faceUrl)
                .target(iv)
                .apply {
                    transformations(coil.transform.CircleCropTransformation())
                    placeholder(letterAvatar)
                    error(letterAvatar)
                }
                .build()
            loader.enqueue(req)
        } else {
            holder.avatarImage.setImageDrawable(letterAvatar)
            // Cancels any Coil request left from an earlier bind of this view, so it can't later
            // replace the letter avatar.
            holder.avatarImage.dispose()
        }

        // 内容渲染
        holder.mediaContainer.visibility = View.GONE
        holder.ivVideoPlay.visibility = View.GONE
        holder.tvMessage.visibility = View.VISIBLE
        // Every type other than 102 and 104 keeps this text view; those two hide it below.
        holder.tvMessage.text = applyHighlight(buildDisplayText(msg))

        when (msg.contentType) {
            102 -> {
                // 只有图像：隐藏文本，显示图像，无播放覆盖
                holder.tvMessage.visibility = View.GONE
                holder.mediaContainer.visibility = View.VISIBLE
                holder.ivVideoPlay.visibility = View.GONE
                // Fixes the thumbnail at 160 by 200 dp; at density 3 that is 480 by 600 pixels,
                // center-cropped.
                val targetW = (160 * holder.itemView.resources.displayMetrics.density).toInt()
                val targetH = (200 * holder.itemView.resources.displayMetrics.density).toInt()
                val lp = holder.ivContentImage.layoutParams
                lp.width = targetW
                lp.height = targetH
                holder.ivContentImage.layoutParams = lp
                holder.ivContentImage.adjustViewBounds = false
                holder.ivContentImage.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                // Prefers the big picture URL, then the source URL, then the source path.
                val picCandidate = (msg.pictureElem?.bigPicture?.url
                    ?: msg.pictureElem?.sourcePicture?.url
                    ?: msg.pictureElem?.sourcePath)
                // Only http or https values survive, so a value without those prefixes clears the
                // image instead of loading.
                val cleaned = sanitizeUrl(picCandidate)
                if (!cleaned.isNullOrBlank()) {
                    val iv = holder.ivContentImage
                    val loader = coil.Coil.imageLoader(iv.context)
                    val req = coil.request.ImageRequest.Builder(iv.context)
                        .data(cleaned)
                        .target(iv)
                        .build()
                    loader.enqueue(req)
                    // 搜索结果中不支持点击大图
                    holder.ivContentImage.setOnClickListener(null)
                    holder.mediaContainer.setOnClickListener(null)
                } else {
                    holder.ivContentImage.setImageDrawable(null)
                    // Cancels a pending load from an earlier bind so an old image can't reappear
                    // in this row.
                    holder.ivContentImage.dispose()
                }
            }
            104 -> {
                // 只显示视频缩略图装饰，使用通用播放覆盖
                holder.tvMessage.visibility = View.GONE
                holder.mediaContainer.visibility = View.VISIBLE
                holder.ivVideoPlay.visibility = View.VISIBLE
                val targetW = (160 * holder.itemView.resources.displayMetrics.density).toInt()
                val targetH = (200 * holder.itemView.resources.displayMetrics.density).toInt()
                val lp = holder.ivContentImage.layoutParams
                lp.width = targetW
                lp.height = targetH
                holder.ivContentImage.layoutParams = lp
                holder.ivContentImage.adjustViewBounds = false
                holder.ivContentImage.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                // Uses the snapshot URL, falling back to the snapshot path, which sanitizeUrl then
                // passes only if it starts with http or https.
                val thumb = msg.videoElem?.snapshotUrl ?: msg.videoElem?.snapshotPath
                val cleaned = sanitizeUrl(thumb)
                if (!cleaned.isNullOrBlank()) {
                    val iv = holder.ivContentImage
                    val loader = coil.Coil.imageLoader(iv.context)
                    val req = coil.request.ImageRequest.Builder(iv.context)
                        .data(cleaned)
                        .target(iv)
                        .build()
                    loader.enqueue(req)
                    // 搜索结果中不支持点击大图
                    holder.ivContentImage.setOnClickListener(null)
                    holder.ivVideoPlay.setOnClickListener(null)
                    holder.mediaContainer.setOnClickListener(null)
                } else {
                    holder.ivContentImage.setImageDrawable(null)
                    holder.ivContentImage.dispose()
                }
            }
        }
    }

    /**
     * Builds a dark bubble with locate and forward items, measures it, places it centered on
     * screen above or below the action button, and adds an arrow on the side facing the button.
     */
    private fun showSearchActionsPopup(holder: ViewHolder, msg: Message, disableVoiceForward: Boolean) {
        val ctx = holder.itemView.context
        val popupView = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
        }
        val bubble = CardView(ctx).apply {
            radius = dp(holder.itemView, 6f).toFloat()
            cardElevation = dp(holder.itemView, 8f).toFloat()
            setCardBackgroundColor(Color.parseColor("#3D3D3D"))
            useCompatPadding = false
        }
        val bubbleRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(holder.itemView, 12f), dp(holder.itemView, 6f), dp(holder.itemView, 12f), dp(holder.itemView, 6f))
            setBackgroundColor(Color.TRANSPARENT)
        }
        val row1 = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.START
        }
        // Declared before the popup exists so the item click lambdas can dismiss it; it is filled
        // in once the window is built.
        var popupRef: PopupWindow? = null
        // 标签：定位、转发
        row1.addView(makeSearchActionItem(ctx, holder, "定位", R.drawable.ic_search) {
            popupRef?.dismiss()
            val convId = conversationIdForLocate
            val targetMsgId = msg.clientMsgID
            // Locating needs both the conversation ID from setConversationId and the message's
            // clientMsgID; if either is missing only a toast is shown.
            if (convId.isNullOrEmpty() || targetMsgId.isNullOrEmpty()) {
                com.example.dkchat.utils.ToastUtils.showToast(ctx, "无法定位到聊天位置")
            } else {
                // ChatActivity receives the conversation and target message under the extras
                // conversation_id and locate_message_id.
                val intent = Intent(ctx, ChatActivity::class.java).apply {
                    putExtra("conversation_id", convId)
                    putExtra("locate_message_id", targetMsgId)
                }
                ctx.startActivity(intent)
            }
        })
        row1.addView(makeSearchActionItem(ctx, holder, "转发", R.drawable.ic_forward) {
            popupRef?.dismiss()
            // The flag is the row's other-sender voice check, repeated here for the toast;
            // forwardMessage checks the same rule again.
            if (disableVoiceForward) {
                com.example.dkchat.utils.ToastUtils.showToast(ctx, "不能转发他人的语音消息")
            } else {
                forwardMessage(ctx, msg)
            }
        })
        bubbleRow.addView(row1)
        bubble.addView(bubbleRow)

        // 匹配背景的箭头
        val arrowColor = Color.parseColor("#3D3D3D")
        val arrowUpContainer = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val arrowUpView = TextView(ctx).apply {
            text = "▲"; setTextColor(arrowColor); setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            // The negative bottom padding pulls the glyph toward the bubble so the arrow touches
            // it.
            includeFontPadding = false; setPadding(0, 0, 0, dp(holder.itemView, -4f))
        }
        val arrowDownContainer = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val arrowDownView = TextView(ctx).apply {
            text = "▼"; setTextColor(arrowColor); setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            includeFontPadding = false; setPadding(0, dp(holder.itemView, -4f), 0, 0)
        }

        // 先添加到 popupView 以测量
        popupView.addView(bubble)
        arrowDownContainer.addView(arrowDownView)
        popupView.addView(arrowDownContainer)

        // 测量弹出窗口
        val dm = ctx.resources.displayMetrics
        // AT_MOST with the screen size lets the content wrap while never measuring larger than the
        // display.
        popupView.measure(
            View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST)
        )
        // Keeps each size at least 1 pixel so the window is never created with a zero dimension.
        val pw = kotlin.math.max(1, popupView.measuredWidth)
        val ph = kotlin.math.max(1, popupView.measuredHeight)

        // 创建弹出窗口
        val popup = PopupWindow(popupView, pw, ph, false).apply {
            // With a non-null background and outside touches enabled, a tap outside dismisses the
            // window even though it is not focusable.
            isOutsideTouchable = true
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            elevation = dp(holder.itemView, 8f).toFloat()
        }

        popupRef = popup

        // 位置（水平居中，自动翻转顶部/底部和箭头）
        val anchorLoc = IntArray(2)
        holder.btnActions.getLocationOnScreen(anchorLoc)
        val margin = dp(holder.itemView, 12f)

        // 水平：居中
        val x = ((dm.widthPixels - pw) / 2)

        // 首选上方，然后自动翻转到下方如果不适合
        val topPreferredY = anchorLoc[1] - ph - margin
        val bottomPreferredY = anchorLoc[1] + holder.btnActions.height + margin
        val flipTop = topPreferredY >= margin
        val y = if (flipTop) topPreferredY else bottomPreferredY

        // 最终夹位置；屏幕放不下时垂直居中
        val maxY = dm.heightPixels - ph - margin
        // When the popup plus two margins exceeds the screen height, maxY < margin and the popup
        // is centered vertically, with y not below 0; otherwise y is kept within margin and maxY.
        val clampedY = if (maxY < margin) kotlin.math.max(0, (dm.heightPixels - ph) / 2) else y.coerceIn(margin, maxY)

        // 箭头在弹出窗口内水平居中
        val arrowLeftMargin = (pw - dp(holder.itemView, 12f)) / 2

        // 为翻转状态调整箭头
        if (flipTop) {
            // The views are removed and added again so the arrow sits below the bubble when the
            // popup is above the button, and above it otherwise.
            popupView.removeAllViews()
            // The cast works because the arrow already sits in a LinearLayout container, which
            // gave it LinearLayout parameters.
            val arrowParams = arrowDownView.layoutParams as LinearLayout.LayoutParams
            arrowParams.leftMargin = arrowLeftMargin
            arrowParams.topMargin = -dp(holder.itemView, 2f)
            popupView.addView(bubble)
            popupView.addView(arrowDownContainer)
        } else {
            popupView.removeAllViews()
            // The up arrow must be added to its container before its layout parameters are read on
            // the next line.
            arrowUpContainer.addView(arrowUpView)
            val arrowParams = arrowUpView.layoutParams as LinearLayout.LayoutParams
            arrowParams.leftMargin = arrowLeftMargin
            arrowParams.bottomMargin = -dp(holder.itemView, 2f)
            popupView.addView(arrowUpContainer)
            popupView.addView(bubble)
        }

        // Coordinates are absolute screen pixels, since NO_GRAVITY applies no offset from the
        // gravity side.
        popup.showAtLocation(holder.itemView, android.view.Gravity.NO_GRAVITY, x, clampedY)
    }

    /**
     * Returns a vertical column with an optional white-tinted 24 dp icon over a white label of at
     * most two lines; a tap anywhere in the column runs onClick.
     */
    private fun makeSearchActionItem(ctx: Context, holder: ViewHolder, text: String, iconRes: Int?, onClick: () -> Unit): LinearLayout {
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                val m = dp(holder.itemView, 4f)
                val mTop = dp(holder.itemView, 6f)
                setMargins(m, mTop, m, mTop)
            }
            val pad = dp(holder.itemView, 8f)
            setPadding(dp(holder.itemView, 12f), pad, dp(holder.itemView, 12f), pad)
        }
        // 如果提供了图标则添加图标
        if (iconRes != null) {
            val icon = ImageView(ctx).apply {
                setImageResource(iconRes)
                setColorFilter(Color.WHITE)
                val size = dp(holder.itemView, 24f)
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    gravity = android.view.Gravity.CENTER
                    setMargins(0, 0, 0, dp(holder.itemView, 4f))
                }
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
            col.addView(icon)
        }
        col.addView(TextView(ctx).apply {
            this.text = text
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            gravity = android.view.Gravity.CENTER
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        col.setOnClickListener { onClick() }
        return col
    }

    /**
     * Converts dp to pixels and truncates. Example: 12 dp at density 2.75 is 33 pixels.
     */
    private fun dp(view: View, value: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.resources.displayMetrics).toInt()
    }

    override fun getItemCount(): Int = messages.size

    /**
     * Clears and refills the list given to the constructor in place, so a caller holding that list
     * sees the same contents.
     */
    fun updateMessages(newList: List<Message>) {
        messages.clear()
        messages.addAll(newList)
        notifyDataSetChanged()
    }

    fun appendMessages(more: List<Message>) {
        // Returns early on an empty list so no zero-length insert is reported.
        if (more.isEmpty()) return
        val oldSize = messages.size
        messages.addAll(more)
        // Only the new range is reported, so rows already shown are not rebound.
        notifyItemRangeInserted(oldSize, more.size)
    }

    fun setConversationId(id: String?) { this.conversationIdForLocate = id }

    /**
     * An empty or blank keyword turns highlighting off in applyHighlight.
     */
    private var highlight: String = ""

    fun setHighlightKeyword(k: String) {
        highlight = k
        notifyDataSetChanged()
    }

    fun setMultiSelectMode(enabled: Boolean) {
        isMultiSelectMode = enabled
        // Leaving multi-select empties the selection and reports 0; entering it keeps whatever
        // keys remain.
        if (!enabled) {
            selectedKeys.clear()
            onSelectionChanged?.invoke(0)
        }
        notifyDataSetChanged()
    }

    fun getSelectedMessages(): List<Message> {
        val result = mutableListOf<Message>()
        // Results follow list order, not selection order, and keys whose messages are no longer in
        // the list are ignored.
        for (m in messages) {
            val key = m.clientMsgID ?: (m.sendID + ":" + m.sendTime)
            if (selectedKeys.contains(key)) result.add(m)
        }
        return result
    }

    fun clearSelection() {
        selectedKeys.clear()
        onSelectionChanged?.invoke(0)
        notifyDataSetChanged()
    }

    fun setOnSelectionChangedListener(listener: (Int) -> Unit) {
        onSelectionChanged = listener
    }

    /**
     * Turns each content type into preview text. Type 101 uses the text, types 102, 104 and 105
     * use bracketed labels with a file name added when present, and type 103 appends the duration.
     * Types 114 and 106 fall back through their fields to a label, and any other type shows its
     * text or nothing.
     */
    private fun buildDisplayText(msg: Message): String {
        return when (msg.contentType) {
            101 -> msg.textElem?.content ?: "" // 文本
            102 -> "[图片]"
            104 -> "[视频]"
            105 -> { // 文件
                val name = msg.fileElem?.fileName
                if (name.isNullOrBlank()) "[文件]" else "[文件] $name"
            }
            103 -> { // 语音
                // A missing sound element gives a duration of 0, shown as [语音] 0".
                val len = msg.soundElem?.duration ?: 0L
                "[语音] ${len}\""
            }
            114 -> msg.quoteElem?.text ?: msg.quoteElem?.quoteMessage?.textElem?.content ?: "[引用]" // 引用
            106 -> msg.atTextElem?.text ?: msg.textElem?.content ?: "[@消息]" // @消息
            else -> msg.textElem?.content ?: ""
        }
    }

    /**
     * Colors and bolds every non-overlapping case-insensitive match. Example: text "abcABC" and
     * keyword "bc" give spans 1 to 3 and 4 to 6.
     */
    private fun applyHighlight(text: String): CharSequence {
        if (highlight.isBlank() || text.isBlank()) return text
        // Matching ignores case and uses indices of the original text.
        val spannable = android.text.SpannableString(text)
        var start = 0
        while (true) {
            val idx = text.indexOf(highlight, start, ignoreCase = true)
            if (idx < 0) break
            val end = idx + highlight.length
            spannable.setSpan(
                android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#6E5CE6")),
                idx,
                end,
                0
            )
            spannable.setSpan(
                android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                idx,
                end,
                0
            )
            // Resuming after the match end keeps the loop moving forward and stops matches from
            // overlapping.
            start = end
        }
        return spannable
    }

    private fun formatSendTime(ts: Long): String {
        // Values below 10,000,000,000 are treated as seconds and multiplied by 1000; larger values
        // are used as milliseconds. Example: 1,700,000,000 becomes 1,700,000,000,000.
        val millis = if (ts < 10_000_000_000L) ts * 1000 else ts
        // A new formatter is built on each call using the device locale and the default time zone.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
        return fmt.format(java.util.Date(millis))
    }

    private fun sanitizeUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // 仅允许 http/https 地址
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        return null
    }

    /**
     * Draws a circle in a name-derived color holding the first non-space character, uppercased; a
     * null or blank name shows #.
     */
    private fun createLetterAvatar(name: String?, sizePx: Int): android.graphics.drawable.Drawable {
        val firstChar = name?.trim()?.firstOrNull() ?: '#'
        val text = firstChar.uppercaseChar().toString()
        val bmp = android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        val bgPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = pickColorForName(name)
        }
        val r = sizePx / 2f
        canvas.drawCircle(r, r, r, bgPaint)
        val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = sizePx * 0.5f
            textAlign = android.graphics.Paint.Align.CENTER
        }
        val fm = textPaint.fontMetrics
        // Ascent is negative, so subtracting the midpoint of ascent and descent from the radius
        // centers the glyph vertically.
        val baseline = r - (fm.ascent + fm.descent) / 2
        canvas.drawText(text, r, baseline, textPaint)
        return android.graphics.drawable.BitmapDrawable(bmp)
    }

    private fun pickColorForName(name: String?): Int {
        val colors = intArrayOf(
            0xFF6C8CFF.toInt(),
            0xFF57C7A4.toInt(),
            0xFFFF8A65.toInt(),
            0xFF9575CD.toInt(),
            0xFF4DB6AC.toInt(),
            0xFFFFB74D.toInt(),
            0xFF64B5F6.toInt(),
            0xFF81C784.toInt()
        )
        // Masking the sign bit keeps the index non-negative. Example: hash -5 masks to 2147483643,
        // and modulo 8 gives index 3; a null name uses index 0.
        val idx = ((name?.hashCode() ?: 0) and 0x7fffffff) % colors.size
        return colors[idx]
    }

    /**
     * 从搜索适配器转发消息。
     */
    fun forwardMessage(context: android.content.Context, msg: Message) {
        val myId = OpenIMInitializer.getLoginUserID()
        val uid = (msg.sendID ?: "")
        // 他人的语音消息不转发
        if ((msg.contentType == 103) && (uid != myId)) {
            return
        }
        try {
            val holderId = com.example.dkchat.forward.ForwardMessageHolder.put(msg)
            val intent = android.content.Intent(context, com.example.dkchat.forward.ForwardMessageActivity::class.java)
            intent.putExtra("forward_holder_id", holderId)
            context.startActivity(intent)
        } catch (_: Exception) {
        }
    }
}
