/*
 * Shows a list of chat messages in a RecyclerView and sends media and file taps to the right
 * handler. Each row uses the received-message layout: onBindViewHolder passes the message to a
 * holder, and the holder calls bindCommon, which fills in the sender, time, body and avatar based
 * on message.contentType. Image, sticker and video taps go to launchMediaViewer, which rebuilds
 * the media list from the same messages list on every tap and finds the tapped entry by
 * clientMsgID. File taps try a local copy first, then a copy in Downloads/DKChat, and only then
 * queue a DownloadManager download into that same folder. The adapter's only data is the messages
 * list, which replaceMessages swaps out and which every helper reads.
 */
package com.example.dkchat.ui.reader

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.example.dkchat.R
import com.example.dkchat.ui.media.MediaItem
import com.example.dkchat.ui.media.MediaType
import com.example.dkchat.ui.media.MediaViewerActivity
import com.example.dkchat.utils.DownloadTaskStore
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.VideoThumbnailUtils
import io.openim.android.sdk.models.Message
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps its own mutable copy of the incoming messages, so later changes to the caller's list do
 * not reach the adapter; replaceMessages is the only thing that changes which messages it holds.
 */
class MergeChatAdapter(
    initialMessages: List<Message>,
    private val currentUserId: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_SENT = 1
        private const val VIEW_TYPE_RECEIVED = 2
    }

    /**
     * Row position indexes straight into this list, and collectMediaItems walks it in the same
     * order, so the viewer pages through media in display order.
     */
    private val messages = mutableListOf<Message>()

    init {
        messages.addAll(initialMessages)
    }

    /**
     * Every position reports the same type, so RecyclerView can reuse any holder for any row; this
     * matches onCreateViewHolder, which inflates one layout whatever viewType it is given.
     */
    override fun getItemViewType(position: Int): Int = VIEW_TYPE_RECEIVED

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 始终使用“接收消息”布局，不区分发送/接收
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_merge_chat_received, parent, false)
        return ReceivedVH(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = messages[position]
        // All row content is decided in bindCommon, so a holder only supplies its root view.
        when (holder) {
            is SentVH -> holder.bind(msg)
            is ReceivedVH -> holder.bind(msg)
        }
    }

    override fun getItemCount(): Int = messages.size

    /**
     * Clears and refills the same list instance instead of replacing it, then rebinds every
     * visible row with no item animations.
     */
    fun replaceMessages(newMessages: List<Message>) {
        messages.clear()
        messages.addAll(newMessages)
        notifyDataSetChanged()
    }

    /**
     * Rebinds all rows without touching the data, which is enough when Message objects were
     * changed in place, because rows read message fields only when they are bound.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    /**
     * A null timestamp becomes 0, which formats as the epoch. Any value below 10^10 is treated as
     * seconds, so 1700000000 becomes 1700000000000 ms, while a value that is already in
     * milliseconds passes through unchanged.
     */
    private fun formatTime(ts: Long?): String {
        // 小于 10^10 视为秒级时间戳，转换为毫秒
        val millis = (ts ?: 0L).let { v -> if (v < 10_000_000_000L) v * 1000 else v }
        // The pattern is fixed, and the formatter uses the device's default locale and time zone;
        // a new formatter is built on each call.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return fmt.format(Date(millis))
    }

    /**
     * Turns a message into one line of text for rows that are not drawn as media. Quoted messages
     * show only the quoted text, and any unlisted type falls back to the text content or to an
     * empty string.
     */
    private fun buildDisplayText(message: Message): String {
        return when (message.contentType) {
            // 文本消息：直接显示文本内容
            101 -> message.textElem?.content ?: ""

            // 合并转发：显示 [聊天记录]
            107 -> "[聊天记录]"

            // 名片消息：显示 [名片消息]
            108 -> "[名片消息]"

            // 位置消息：显示 [位置]
            109 -> "[位置]"

            // 回复/引用消息：直接显示被回复的那条消息内容
            114 -> message.quoteElem?.text ?: ""

            // 语音消息：显示 [语音消息]
            103 -> "[语音消息]"

            // 文件消息：显示文件名
            105 -> {
                // A file named "a.pdf" gives "[文件] a.pdf", while a null or blank name gives just
                // the bracketed label.
                val name = message.fileElem?.fileName
                if (!name.isNullOrBlank()) "[文件] ${name}" else "[文件]"
            }

            // 表情消息：不显示文本
            115 -> ""

            // 其他：显示文本内容
            else -> message.textElem?.content ?: ""
        }
    }

    /**
     * Draws a circular avatar of sizePx by sizePx with one centred white letter, coloured by
     * pickColorForName so the same name always gets the same colour.
     */
    private fun createLetterAvatar(name: String?, sizePx: Int): Drawable {
        // Leading spaces are skipped and the letter is uppercased, so "  bob" gives "B"; a null,
        // empty or all-space name gives "#".
        val letter = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "#"
        val bmp = android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)

        val bgPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        bgPaint.color = pickColorForName(name)
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, bgPaint)

        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        paint.color = android.graphics.Color.WHITE
        paint.textSize = sizePx * 0.5f
        paint.textAlign = android.graphics.Paint.Align.CENTER

        val fm = paint.fontMetrics
        val x = sizePx / 2f
        // The font ascent is negative, so this moves the baseline down until the glyph's vertical
        // middle sits on the centre. With sizePx 80, ascent −37 and descent 10, y = 40 − (−27)/2 =
        // 53.5.
        val y = sizePx / 2f - (fm.ascent + fm.descent) / 2
        canvas.drawText(letter, x, y, paint)

        return BitmapDrawable(bmp)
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
        // Masking the sign bit keeps the index non-negative even for negative hash codes, where
        // abs(Int.MIN_VALUE) would stay negative. For example, a hash of −5 masks to 2147483643,
        // and 2147483643 % 8 = 3. A null name maps to index 0.
        val idx = (name?.hashCode() ?: 0).let { it and 0x7FFFFFFF } % colors.size
        return colors[idx]
    }

    /**
     * Rows are recycled, so every branch below sets the visibility of each view it uses. The
     * optional media views are looked up as nullable, so a layout without them still binds text
     * rows.
     */
    private fun bindCommon(holderView: View, message: Message) {
        val tvSenderName = holderView.findViewById<TextView>(R.id.tvSenderName)
        val tvTime = holderView.findViewById<TextView>(R.id.tvTime)
        val tvMessage = holderView.findViewById<TextView>(R.id.tvMessage)
        val avatar = holderView.findViewById<ImageView>(R.id.avatarImage)
        val mediaContainer = holderView.findViewById<View?>(R.id.mediaContainer)
        val ivContentImage = holderView.findViewById<ImageView?>(R.id.ivContentImage)
        val ivVideoPlay = holderView.findViewById<ImageView?>(R.id.ivVideoPlay)
        val tvDur = holderView.findViewById<TextView?>(R.id.tvVideoDuration)
        val tvSize = holderView.findViewById<TextView?>(R.id.tvVideoSize)

        // Falls back from nickname to sendID to an empty string. The same value feeds the letter
        // avatar below, so an empty name shows "#".
        val senderName = message.senderNickname ?: message.sendID ?: ""
        tvSenderName.text = senderName
        tvSenderName.visibility = View.VISIBLE
        tvTime.text = formatTime(message.sendTime)
        tvTime.visibility = View.VISIBLE
        // Clears the file icon and the tap handler that a recycled file row may have left on the
        // text view.
        tvMessage.setCompoundDrawables(null, null, null, null)
        tvMessage.setOnClickListener(null)

        // Image, video and sticker types are drawn as media and file messages get an icon and a
        // tap handler; every other type is shown as plain text.
        when (message.contentType) {
            // 图片消息：显示固定宽高 160x200，点击后进入统一图片查看页
            102 -> {
                tvMessage.visibility = View.GONE
                mediaContainer?.visibility = View.VISIBLE
                ivVideoPlay?.visibility = View.GONE
                tvDur?.visibility = View.GONE
                tvSize?.visibility = View.GONE
                // 固定宽高
                ivContentImage?.let { iv ->
                    iv.layoutParams = iv.layoutParams?.apply {
                        // Sizes are in dp and converted per device, so at density 2.0 this gives
                        // 320×400 px, and at 1.5 it gives 240×300 px.
                        width = dpToPx(iv, 160)
                        height = dpToPx(iv, 200)
                    }
                    iv.adjustViewBounds = false
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                }
                val pe = message.pictureElem
                // The chain takes the first non-null source, not the first non-blank one, so a
                // blank big-picture URL ends in the text fallback below. collectMediaItems uses
                // the same chain, so the tapped image is found there by id.
                val url = sanitizeUrl(pe?.bigPicture?.url ?: pe?.sourcePicture?.url ?: pe?.sourcePath)
                if (!url.isNullOrBlank()) {
                    ivContentImage?.let { iv ->
                        Coil.imageLoader(iv.context).enqueue(
                            ImageRequest.Builder(iv.context)
                                .data(url)
                                .target(iv)
                                .build()
                        )
                    }
                    // The image and its container both open the viewer, so a tap on the padding
                    // around the image also works.
                    ivContentImage?.setOnClickListener { v ->
                        launchMediaViewer(v.context, message)
                    }
                    mediaContainer?.setOnClickListener { v ->
                        launchMediaViewer(v.context, message)
                    }
                } else {
                    // 无 URL 则降级为文本占位
                    tvMessage.visibility = View.VISIBLE
                    mediaContainer?.visibility = View.GONE
                    tvMessage.text = "[图片]"
                }
            }
            // 视频消息：显示时长和大小，点击后进入统一视频查看页
            104 -> {
                // 显示缩略图、播放标识、时长和大小
                tvMessage.visibility = View.GONE
                // Duration and size stay hidden here and are shown further down only when a cover
                // exists and the value is positive, so a recycled row never keeps stale numbers.
                mediaContainer?.visibility = View.VISIBLE
                ivVideoPlay?.visibility = View.VISIBLE
                tvDur?.visibility = View.GONE
                tvSize?.visibility = View.GONE
                
                // 固定宽高
                ivContentImage?.let { iv ->
                    iv.layoutParams = iv.layoutParams?.apply {
                        width = dpToPx(iv, 160)
                        height = dpToPx(iv, 200)
                    }
                    iv.adjustViewBounds = false
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                }
                
                val ve = message.videoElem
                // The row needs a cover to be drawn as media. The viewer lists a video only when
                // it has a video URL or path (see collectMediaItems), so a tap opens it only when
                // one of those is also set.
                val coverUrl = sanitizeUrl(ve?.snapshotUrl ?: ve?.snapshotPath)
                
                if (!coverUrl.isNullOrBlank()) {
                    // 加载缩略图
                    ivContentImage?.let { iv ->
                        Coil.imageLoader(iv.context).enqueue(
                            ImageRequest.Builder(iv.context)
                                .data(coverUrl)
                                .target(iv)
                                .build()
                        )
                    }
                    
                    // A missing duration counts as 0 and hides the label; the Long is narrowed to
                    // Int before formatting.
                    val duration = ve?.duration ?: 0L
                    if (tvDur != null) {
                        if (duration > 0) {
                            tvDur.text = VideoThumbnailUtils.formatVideoDuration(duration.toInt())
                            tvDur.visibility = View.VISIBLE
                        } else {
                            tvDur.visibility = View.GONE
                        }
                    }
                    
                    val size = ve?.videoSize ?: 0L
                    if (tvSize != null) {
                        if (size > 0) {
                            tvSize.text = VideoThumbnailUtils.formatFileSize(size)
                            tvSize.visibility = View.VISIBLE
                        } else {
                            tvSize.visibility = View.GONE
                        }
                    }
                    
                    ivContentImage?.setOnClickListener { v ->
                        launchMediaViewer(v.context, message)
                    }
                    ivVideoPlay?.setOnClickListener { v ->
                        launchMediaViewer(v.context, message)
                    }
                    mediaContainer?.setOnClickListener { v ->
                        launchMediaViewer(v.context, message)
                    }
                } else {
                    // 无封面 URL，降级为文本占位
                    tvMessage.visibility = View.VISIBLE
                    mediaContainer?.visibility = View.GONE
                    ivVideoPlay?.visibility = View.GONE
                    tvDur?.visibility = View.GONE
                    tvSize?.visibility = View.GONE
                    tvMessage.text = "[视频]"
                }
            }
            // 表情消息：按固定宽高显示，点击后进入统一图片查看页
            115 -> {
                // Stickers use the same fixed media box as images, and their faceElem data is used
                // directly as the image URL.
                tvMessage.visibility = View.GONE
                mediaContainer?.visibility = View.VISIBLE
                ivVideoPlay?.visibility = View.GONE
                tvDur?.visibility = View.GONE
                tvSize?.visibility = View.GONE
                // 固定宽高
                ivContentImage?.let { iv ->
                    iv.layoutParams = iv.layoutParams?.apply {
                        width = dpToPx(iv, 160)
                        height = dpToPx(iv, 200)
                    }
                    iv.adjustViewBounds = false
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                }
                // collectMediaItems uses the same value for stickers, so the id lookup in
                // launchMediaViewer finds this entry.
                val stickerUrl = sanitizeUrl(message.faceElem?.data)
                if (!stickerUrl.isNullOrBlank()) {
                    ivContentImage?.let { iv ->
                        Coil.imageLoader(iv.context).enqueue(
                            ImageRequest.Builder(iv.context)
                                .data(stickerUrl)
                                .target(iv)
                                .build()
                        )
                    }
                    ivContentImage?.setOnClickListener { v ->
                        launchMediaViewer(v.context, message)
                    }
                    mediaContainer?.setOnClickListener { v ->
                        launchMediaViewer(v.context, message)
                    }
                } else {
                    // 无 URL 则降级为文本占位
                    tvMessage.visibility = View.VISIBLE
                    mediaContainer?.visibility = View.GONE
                    tvMessage.text = "[表情]"
                }
            }
            // 文件消息：显示文件名 + 文件图标，点击打开或下载
            105 -> {
                tvMessage.visibility = View.VISIBLE
                mediaContainer?.visibility = View.GONE
                ivVideoPlay?.visibility = View.GONE
                tvMessage.text = buildDisplayText(message)
                // 左侧图标
                val icon = ContextCompat.getDrawable(holderView.context, R.drawable.file_present_24px)
                if (icon != null) {
                    // setCompoundDrawables draws a drawable only with the bounds it already has,
                    // so the 32 dp square has to be set first or the icon will not show.
                    icon.setBounds(0, 0, dpToPx(tvMessage, 32), dpToPx(tvMessage, 32))
                    tvMessage.setCompoundDrawables(icon, null, null, null)
                }
                tvMessage.compoundDrawablePadding = dpToPx(tvMessage, 8)
                tvMessage.setOnClickListener { v ->
                    try {
                        val ctx = v.context
                        val fe = message.fileElem
                        val localPath = fe?.filePath
                        // This fallback name is also the file name that is looked up in and
                        // downloaded to Downloads/DKChat, as well as the download's title.
                        val fileName = fe?.fileName ?: "文件"
                        val dlUrl = sanitizeUrl(fe?.sourceUrl)
                        // Lookup order is the message's local path, then a same-named file
                        // in the DKChat folder under Downloads, then a fresh download. Each match returns early,
                        // so later steps only run when nothing local was found.
                        if (!localPath.isNullOrBlank()) {
                            val f = File(localPath)
                            if (f.exists() && f.isFile) { openFileWithChooser(ctx, f, fileName, null); return@setOnClickListener }
                        }
                        // 再查找 Downloads 目录下的同名文件
                        val downloadDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DKChat")
                        val f = File(downloadDir, fileName)
                        // The name is resolved against DKChat first, so a name such as "../x.apk",
                        // which resolves to Downloads/x.apk, is neither opened nor downloaded.
                        if (isInsideDir(downloadDir, fileName) && f.exists() && f.isFile) { openFileWithChooser(ctx, f, fileName, null); return@setOnClickListener }
                        
                        // 检查存储权限
                        val activity = ctx as? android.app.Activity
                        // The permission check needs an Activity. When the context is not one, the
                        // check is skipped and the download goes ahead; after a request, the user
                        // has to tap again, because nothing here waits for the result.
                        if (activity != null && !hasStoragePermission(ctx)) {
                            requestStoragePermission(activity)
                            return@setOnClickListener
                        }
                        
                        // The download is only queued here; a later tap finds the finished file
                        // through the Downloads/DKChat lookup above.
                        if (!dlUrl.isNullOrBlank()) {
                            startDownloadAndOpen(ctx, dlUrl, fileName)
                        } else {
                            if (activity != null) ToastUtils.showToast(activity, "暂无可用下载链接") 
                            else Toast.makeText(ctx, "暂无可用下载链接", Toast.LENGTH_SHORT).show()
                        }
                    } catch (_: Exception) {
                    }
                }
            }
            else -> {
                // Covers text, quote, voice, location, card, merged-chat and unknown types, all
                // through buildDisplayText.
                tvMessage.visibility = View.VISIBLE
                mediaContainer?.visibility = View.GONE
                ivVideoPlay?.visibility = View.GONE
                tvMessage.text = buildDisplayText(message)
            }
        }

        val faceUrl = message.senderFaceUrl
        // Before layout the view reports a width of 0, so the first bind draws the letter avatar
        // at 80 px.
        val sizePx = (if (avatar.width > 0) avatar.width else 80)
        val placeholder = createLetterAvatar(senderName, sizePx)
        // The letter avatar is used as both the placeholder and the error image, so a slow or
        // failed load still shows the initial.
        if (!faceUrl.isNullOrBlank()) {
            val loader = Coil.imageLoader(avatar.context)
            loader.enqueue(
                ImageRequest.Builder(avatar.context)
                    .data(faceUrl)
                    .target(avatar)
                    .transformations(CircleCropTransformation())
                    .placeholder(placeholder)
                    .error(placeholder)
                    .build()
            )
        } else {
            avatar.setImageDrawable(placeholder)
            Coil.imageLoader(avatar.context).enqueue(
                ImageRequest.Builder(avatar.context)
                    .data(placeholder)
                    .target(avatar)
                    .build()
            )
        }
    }

    // dp 转 px，基于视图上下文密度
    private fun dpToPx(view: View, dp: Int): Int {
        // The result is truncated, not rounded: 32 dp at density 2.625 is 84 px, and 8 dp at 1.75
        // is 14 px.
        val density = view.context.resources.displayMetrics.density
        return (dp * density).toInt()
    }
    // 清理 URL：去反引号与首尾空格，避免解析异常
    private fun sanitizeUrl(url: String?): String? = url?.replace("`", "")?.trim()

    // 判断相对路径解析后是否仍位于指定目录之内
    private fun isInsideDir(base: File, relative: String): Boolean {
        // canonicalFile resolves "." and ".." segments and symbolic links, and may throw
        // IOException; both callers run inside a try block.
        val baseCanonical = base.canonicalFile
        val target = File(baseCanonical, relative).canonicalFile
        // The trailing separator makes a sibling folder such as "DKChat2" fail the check, and an
        // empty relative name, which resolves to the base itself, also returns false.
        return target.path.startsWith(baseCanonical.path + File.separator)
    }

    // 权限检查和请求
    private fun hasStoragePermission(context: android.content.Context): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            true // Android 10+ 使用 scoped storage，不需要存储权限
        } else {
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestStoragePermission(activity: android.app.Activity) {
        // Requests are made only below Android 10, matching hasStoragePermission, which never
        // reports a missing permission from Android 10 on. The result is delivered to the
        // Activity, not to this adapter.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            androidx.core.app.ActivityCompat.requestPermissions(
                activity,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1001
            )
        }
    }

    /**
     * Names are lowercased, so "A.PDF" matches. fileType is checked only for "apk", and old and
     * new Office extensions share one type per family.
     */
    private fun guessMimeType(fileName: String?, fileType: String?): String {
        val name = (fileName ?: "").lowercase(Locale.getDefault())
        val type = (fileType ?: "").lowercase(Locale.getDefault())
        if (type == "apk" || name.endsWith(".apk")) return "application/vnd.android.package-archive"
        if (name.endsWith(".pdf")) return "application/pdf"
        if (name.endsWith(".doc") || name.endsWith(".docx")) return "application/msword"
        if (name.endsWith(".xls") || name.endsWith(".xlsx")) return "application/vnd.ms-excel"
        if (name.endsWith(".ppt") || name.endsWith(".pptx")) return "application/vnd.ms-powerpoint"
        if (name.endsWith(".txt")) return "text/plain"
        // A name without a dot gives an empty extension. When the platform map has no entry for
        // it, the wildcard type is returned, which lets any app offer to open the file.
        val ext = name.substringAfterLast('.', "")
        val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        return mime ?: "*/*"
    }

    /**
     * Wraps the view intent in a chooser, so the user picks an app each time. It returns true once
     * the chooser is started, and false after showing an error toast.
     */
    private fun openFileWithChooser(context: Context, file: File, fileName: String, fileType: String?): Boolean {
        val mime = guessMimeType(fileName, fileType)
        // The FileProvider authority is the package name plus ".fileprovider". getUriForFile
        // throws when the file lies outside the provider's configured paths, and a plain file URI
        // is used in that case.
        val uri = try {
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        } catch (e: Exception) {
            Uri.fromFile(file)
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                // The read grant lets the chosen app read the content URI without having storage
                // access of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "选择应用打开"))
            return true
        } catch (e: Exception) {
            val activity = context as? android.app.Activity
            if (activity != null) ToastUtils.showToast(activity, "无法打开文件：${e.message}", Toast.LENGTH_LONG) 
            else Toast.makeText(context, "无法打开文件：${e.message}", Toast.LENGTH_LONG).show()
            return false
        }
    }

    /**
     * Only queues the download and records it; opening the file happens on a later tap, once it
     * exists in Downloads/DKChat.
     */
    private fun startDownloadAndOpen(context: Context, url: String, fileName: String) {
        try {
            val dkDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DKChat")
            // An invalid name is turned into an exception here, so it reaches the failure toast
            // below with its message.
            if (!isInsideDir(dkDir, fileName)) {
                throw IllegalArgumentException("无效的文件名")
            }
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                // The destination matches the folder that the tap handler searches, which is what
                // lets a completed download be opened on a later tap.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "DKChat/" + fileName)
                setVisibleInDownloadsUi(true)
            }
            val downloadId = dm.enqueue(request)
            // 记录下载任务
            try {
                // The store receives the download id, source URL, name, relative path and a
                // guessed MIME type; a failure here does not cancel the download that is already
                // queued.
                DownloadTaskStore.recordEnqueued(
                    context,
                    downloadId,
                    url,
                    fileName,
                    "DKChat/" + fileName,
                    guessMimeType(fileName, null)
                )
            } catch (_: Exception) {
            }
            val activity = context as? android.app.Activity
            if (activity != null) ToastUtils.showToast(activity, "已添加到下载任务：$fileName") 
            else Toast.makeText(context, "已添加到下载任务：$fileName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            val activity = context as? android.app.Activity
            if (activity != null) ToastUtils.showToast(activity, "下载失败：${e.message}", Toast.LENGTH_LONG) 
            else Toast.makeText(context, "下载失败：${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    inner class SentVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(m: Message) {
            bindCommon(itemView, m)
        }
    }

    /**
     * The only holder that onCreateViewHolder creates. As an inner class it can reach the
     * adapter's private bindCommon.
     */
    inner class ReceivedVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(m: Message) {
            bindCommon(itemView, m)
        }
    }

    /**
     * 收集所有媒体消息（图片、表情和视频）作为 MediaItem 列表
     */
    private fun collectMediaItems(): List<MediaItem> {
        // Rebuilt from scratch on every tap and kept in list order. Messages without a usable URL
        // are left out, so the indexes here do not match row positions.
        val items = mutableListOf<MediaItem>()
        messages.forEach { message ->
            val item = when (message.contentType) {
                // 图片消息
                102 -> {
                    val pe = message.pictureElem
                    // Dimensions come from the big picture, then from the source picture, and are
                    // 0 when neither is available.
                    val url = sanitizeUrl(pe?.bigPicture?.url ?: pe?.sourcePicture?.url ?: pe?.sourcePath)
                    if (!url.isNullOrBlank()) {
                        MediaItem(
                            id = message.clientMsgID ?: "",
                            type = MediaType.IMAGE,
                            url = url,
                            senderName = message.senderNickname,
                            timestamp = message.sendTime,
                            senderId = message.sendID,
                            width = pe?.bigPicture?.width ?: pe?.sourcePicture?.width ?: 0,
                            height = pe?.bigPicture?.height ?: pe?.sourcePicture?.height ?: 0
                        )
                    } else null
                }
                // 表情包
                115 -> {
                    // Stickers are listed as images with zero width and height, since faceElem
                    // carries no dimensions here.
                    val faceUrl = sanitizeUrl(message.faceElem?.data)
                    if (!faceUrl.isNullOrBlank()) {
                        MediaItem(
                            id = message.clientMsgID ?: "",
                            type = MediaType.IMAGE,
                            url = faceUrl,
                            senderName = message.senderNickname,
                            timestamp = message.sendTime,
                            senderId = message.sendID,
                            width = 0,
                            height = 0
                        )
                    } else null
                }
                // 视频消息
                104 -> {
                    val ve = message.videoElem
                    // The video source is the remote URL, then the local path. The cover may still
                    // be null, which gives a viewer item without a thumbnail.
                    val videoUrl = sanitizeUrl(ve?.videoUrl ?: ve?.videoPath)
                    val coverUrl = sanitizeUrl(ve?.snapshotUrl ?: ve?.snapshotPath)
                    if (!videoUrl.isNullOrBlank()) {
                        MediaItem(
                            id = message.clientMsgID ?: "",
                            type = MediaType.VIDEO,
                            url = videoUrl,
                            thumbnailUrl = coverUrl,
                            senderName = message.senderNickname,
                            timestamp = message.sendTime,
                            senderId = message.sendID,
                            width = ve?.snapshotWidth ?: 0,
                            height = ve?.snapshotHeight ?: 0
                        )
                    } else null
                }
                else -> null
            }
            if (item != null) {
                items.add(item)
            }
        }
        return items
    }

    /**
     * 启动媒体查看器
     */
    private fun launchMediaViewer(context: Context, currentMessage: Message) {
        // Returns without doing anything when no message in the list carries displayable media.
        val allMedia = collectMediaItems()
        if (allMedia.isEmpty()) {
            return
        }
        
        // 找到当前消息在列表中的位置
        val currentIndex = allMedia.indexOfFirst { it.id == currentMessage.clientMsgID }
        if (currentIndex < 0) {
            return
        }
        
        // 从 TextReaderActivity 的 Intent 中取 extra_message_id
        val conversationId = try {
            (context as? com.example.dkchat.ui.reader.TextReaderActivity)?.intent?.getStringExtra("extra_message_id")
        } catch (_: Exception) {
            null
        }
        
        // The viewer receives the whole list plus the index, so it can page from the tapped item
        // to the other media in the chat; the conversation id is null unless the context is a
        // TextReaderActivity.
        MediaViewerActivity.start(
            context = context,
            mediaList = allMedia,
            currentIndex = currentIndex,
            conversationId = conversationId
        )
    }
 }
