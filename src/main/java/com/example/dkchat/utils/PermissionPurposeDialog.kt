/*
 * Shows a modal dialog that explains a permission before the system request, and remembers per
 * permission type and feature string that the user accepted it. getPermissionInfo maps a
 * PermissionType plus an optional feature string to a fixed title, description, icon and list of
 * detail lines. show() inflates the layout, fills it from that info, wires the two buttons and
 * displays a dialog that cannot be cancelled by back press or outside taps. Each button click
 * dismisses the dialog and then calls the listener stored at click time, so listeners may be set
 * after show() returns. The companion's showIfNeeded first checks a SharedPreferences flag, and
 * stores that flag only when the user confirms.
 */
package com.example.dkchat.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.dkchat.R

/**
 * 权限说明弹窗管理器
 * 用于在请求系统权限前显示权限用途说明
 */
class PermissionPurposeDialog(private val context: Context) {
    
    /**
     * Holds the dialog most recently created by show(); each call replaces it, and dismiss() and
     * both button handlers act only on this reference.
     */
    private var dialog: AlertDialog? = null
    /**
     * Read when the confirm button is clicked, not when show() runs, so a listener set after
     * show() still fires; while null, a click only dismisses.
     */
    private var onConfirmListener: (() -> Unit)? = null
    /**
     * Read at click time like the confirm listener; showIfNeeded never sets one, so cancelling
     * there only closes the dialog and onAgree is not called.
     */
    private var onCancelListener: (() -> Unit)? = null
    
    /**
     * 权限信息数据类
     */
    data class PermissionInfo(
        val title: String,
        val description: String,
        val iconResId: Int,
        val details: List<String>
    )
    
    /**
     * 权限类型枚举
     */
    enum class PermissionType {
        CAMERA,      // 相机权限（扫码/拍照）
        STORAGE,     // 存储权限（保存图片/文件）
        DOWNLOAD,    // 下载说明
        MICROPHONE,  // 麦克风权限（语音消息/语音通话）
        MEDIA,       // 相册/媒体权限
        LOCATION     // 位置权限
    }

    /**
     * 获取权限信息
     * @param feature 功能标识：
     *   - STORAGE: "save_qr" -> 二维码保存, "chat_file" -> 聊天文件发送, 其他 -> 图片/文件保存
     *   - CAMERA: "scan_qr" -> 扫码, "chat_camera" -> 聊天拍照, 其他 -> 扫码/拍照
     *   - MICROPHONE: "voice_msg" -> 语音消息, 其他 -> 语音通话/录音
     *   - MEDIA: "qr_recognize" -> 二维码识别, "avatar" -> 头像, "background" -> 背景图,
     *     "chat_media" -> 聊天发送图片, "report" -> 举报证据, "add_emoji" -> 添加表情, 其他 -> 识别或发送
     */
    private fun getPermissionInfo(type: PermissionType, feature: String?): PermissionInfo {
        // Pure lookup with no shared state: every branch builds a fresh PermissionInfo from
        // constant text, so the same type and feature always give equal content.
        return when (type) {
            PermissionType.STORAGE -> {
                // A when on a String? compares with equals, so null or an unknown value falls to
                // else; for example, STORAGE with "scan_qr" gets the general save text.
                when (feature) {
                    FEATURE_SAVE_QR -> PermissionInfo(
                        title = "存储权限",
                        description = "申请存储权限，用于保存二维码到相册",
                        iconResId = android.R.drawable.ic_menu_save,
                        details = listOf(
                            "权限名称：存储",
                            "用途：将我的二维码保存到手机相册",
                            "若拒绝，将无法保存二维码"
                        )
                    )
                    FEATURE_CHAT_FILE -> PermissionInfo(
                        title = "存储权限",
                        description = "申请存储权限，用于读取手机文件发送给好友",
                        iconResId = android.R.drawable.ic_menu_save,
                        details = listOf(
                            "权限名称：存储",
                            "用途：从手机文件管理中选择文件发送",
                            "若拒绝，将无法发送文件"
                        )
                    )
                    else -> PermissionInfo(
                        title = "存储权限",
                        description = "申请存储权限，用于保存图片/文件到您的设备",
                        iconResId = android.R.drawable.ic_menu_save,
                        details = listOf(
                            "权限名称：存储",
                            "用途：保存聊天中的图片/视频到相册",
                            "用途：下载并保存文件到本地",
                            "若拒绝，将无法保存图片/文件到本地"
                        )
                    )
                }
            }
            // DOWNLOAD ignores the feature argument, and any value gives this one fixed text.
            PermissionType.DOWNLOAD -> PermissionInfo(
                title = "下载说明",
                description = "用于下载并保存聊天中的文件到您的设备",
                iconResId = android.R.drawable.ic_menu_save,
                details = listOf(
                    "用途：下载聊天中的文件/图片/视频到本地",
                    "保存位置：手机系统下载目录 / DKChat 文件夹",
                    "说明：下载任务在后台进行，不影响您继续使用App"
                )
            )
            PermissionType.CAMERA -> {
                // Only "scan_qr" and "chat_camera" get their own text here; null and every other
                // value get the combined scan-and-shoot text with four detail lines.
                when (feature) {
                    FEATURE_SCAN_QR -> PermissionInfo(
                        title = "相机权限",
                        description = "申请相机权限，用于扫一扫扫描二维码",
                        iconResId = android.R.drawable.ic_menu_camera,
                        details = listOf(
                            "权限名称：相机",
                            "用途：扫一扫扫描二维码添加好友",
                            "若拒绝，将无法使用扫码功能"
                        )
                    )
                    FEATURE_CHAT_CAMERA -> PermissionInfo(
                        title = "相机权限",
                        description = "申请相机权限，用于拍摄照片/视频",
                        iconResId = android.R.drawable.ic_menu_camera,
                        details = listOf(
                            "权限名称：相机",
                            "用途：拍摄照片/视频用于聊天",
                            "若拒绝，将无法在聊天中使用拍摄功能"
                        )
                    )
                    else -> PermissionInfo(
                        title = "相机权限",
                        description = "申请相机权限，用于扫一扫扫描二维码/拍照",
                        iconResId = android.R.drawable.ic_menu_camera,
                        details = listOf(
                            "权限名称：相机",
                            "用途：扫一扫扫描二维码添加好友",
                            "用途：拍摄照片/视频用于聊天",
                            "若拒绝，将无法使用扫码与拍摄功能"
                        )
                    )
                }
            }
            PermissionType.MICROPHONE -> {
                when (feature) {
                    // Only "voice_msg" is told apart; null or any other value, "video_call"
                    // included, gets the call-and-recording text.
                    FEATURE_VOICE_MSG -> PermissionInfo(
                        title = "麦克风权限",
                        description = "申请麦克风权限，用于录制语音消息",
                        iconResId = android.R.drawable.ic_btn_speak_now,
                        details = listOf(
                            "权限名称：麦克风",
                            "用途：录制并发送语音消息",
                            "若拒绝，将无法发送语音"
                        )
                    )
                    else -> PermissionInfo(
                        title = "麦克风权限",
                        description = "申请麦克风权限，用于语音通话/录音",
                        iconResId = android.R.drawable.ic_btn_speak_now,
                        details = listOf(
                            "权限名称：麦克风",
                            "用途：语音通话/视频通话中的语音传输",
                            "用途：录制语音消息",
                            "若拒绝，将无法使用语音相关功能"
                        )
                    )
                }
            }
            PermissionType.MEDIA -> {
                // Six feature strings each get their own text, all with the gallery icon; null or
                // any other value gets the combined recognize-or-send text.
                when (feature) {
                    FEATURE_QR_RECOGNIZE -> PermissionInfo(
                        title = "相册/媒体权限",
                        description = "申请相册/媒体权限，用于从相册选择图片进行识别",
                        iconResId = android.R.drawable.ic_menu_gallery,
                        details = listOf(
                            "权限名称：相册/媒体（读取图片）",
                            "用途：从相册选择二维码图片进行识别",
                            "若拒绝，将无法从相册选择图片"
                        )
                    )
                    FEATURE_AVATAR -> PermissionInfo(
                        title = "相册/媒体权限",
                        description = "申请相册/媒体权限，用于从相册选择图片设置头像",
                        iconResId = android.R.drawable.ic_menu_gallery,
                        details = listOf(
                            "权限名称：相册/媒体（读取图片）",
                            "用途：从相册选择图片作为头像",
                            "若拒绝，将无法从相册选择头像"
                        )
                    )
                    FEATURE_BACKGROUND -> PermissionInfo(
                        title = "相册/媒体权限",
                        description = "申请相册/媒体权限，用于从相册选择图片设置背景",
                        iconResId = android.R.drawable.ic_menu_gallery,
                        details = listOf(
                            "权限名称：相册/媒体（读取图片）",
                            "用途：从相册选择图片作为聊天背景",
                            "若拒绝，将无法从相册选择背景"
                        )
                    )
                    FEATURE_CHAT_MEDIA -> PermissionInfo(
                        title = "相册/媒体权限",
                        description = "申请相册/媒体权限，用于从相册选择图片发送给好友",
                        iconResId = android.R.drawable.ic_menu_gallery,
                        details = listOf(
                            "权限名称：相册/媒体（读取图片）",
                            "用途：从相册选择图片发送给好友",
                            "若拒绝，将无法从相册选择图片"
                        )
                    )
                    FEATURE_REPORT -> PermissionInfo(
                        title = "相册/媒体权限",
                        description = "申请相册/媒体权限，用于从相册选择图片作为证据",
                        iconResId = android.R.drawable.ic_menu_gallery,
                        details = listOf(
                            "权限名称：相册/媒体（读取图片）",
                            "用途：从相册选择图片上传作为举报/投诉证据",
                            "若拒绝，将无法选择图片"
                        )
                    )
                    FEATURE_ADD_EMOJI -> PermissionInfo(
                        title = "相册/媒体权限",
                        description = "申请相册/媒体权限，用于从相册选择图片添加为表情",
                        iconResId = android.R.drawable.ic_menu_gallery,
                        details = listOf(
                            "权限名称：相册/媒体（读取图片）",
                            "用途：从相册选择图片添加到我的表情",
                            "若拒绝，将无法从相册选择图片"
                        )
                    )
                    else -> PermissionInfo(
                        title = "相册/媒体权限",
                        description = "申请相册/媒体权限，用于从相册选择图片进行识别或发送",
                        iconResId = android.R.drawable.ic_menu_gallery,
                        details = listOf(
                            "权限名称：相册/媒体（读取图片）",
                            "用途：从相册选择二维码图片进行识别",
                            "用途：从相册选择图片发送给好友",
                            "若拒绝，将无法从相册选择图片"
                        )
                    )
                }
            }
            // Like DOWNLOAD, LOCATION returns the same text whatever feature is passed.
            PermissionType.LOCATION -> PermissionInfo(
                title = "位置权限",
                description = "申请位置权限，用于定位与位置分享",
                iconResId = android.R.drawable.ic_menu_mylocation,
                details = listOf(
                    "权限名称：位置",
                    "用途：获取当前位置信息用于位置分享",
                    "用途：地图中展示当前位置",
                    "若拒绝，将无法使用定位与位置分享功能"
                )
            )
        }
    }
    
    /**
     * 显示权限说明弹窗
     * @param type 权限类型
     * @param feature 功能标识（可选）
     * @return 当前实例，用于链式调用
     */
    fun show(type: PermissionType, feature: String? = null): PermissionPurposeDialog {
        // Content is resolved before any view is inflated, so what the dialog shows depends only
        // on the arguments of this call.
        val info = getPermissionInfo(type, feature)
        
        // 创建弹窗布局
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_permission_purpose, null)
        
        // 设置图标和标题
        dialogView.findViewById<ImageView>(R.id.ivPermissionIcon)
            .setImageResource(info.iconResId)
        dialogView.findViewById<TextView>(R.id.tvPermissionTitle)
            .text = info.title
        dialogView.findViewById<TextView>(R.id.tvPermissionDescription)
            .text = info.description
        
        // 添加详细说明列表
        val detailsLayout = dialogView.findViewById<LinearLayout>(R.id.llPermissionDetails)
        // One row is inflated per detail string, in list order, so the container gets three or
        // four rows for the current texts.
        info.details.forEach { detail ->
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_permission_detail, null)
            itemView.findViewById<TextView>(R.id.tvPermissionDetail).text = detail
            detailsLayout.addView(itemView)
        }
        
        // 设置按钮点击事件
        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            // The dialog is read at click time, after the assignment below, and is closed before
            // the callback runs.
            dialog?.dismiss()
            onCancelListener?.invoke()
        }
        
        dialogView.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // Dismissing before the callback means the dialog is already closed when
            // onConfirmListener runs, for example when showIfNeeded's onAgree starts the actual
            // permission request.
            dialog?.dismiss()
            onConfirmListener?.invoke()
        }
        
        // 创建并显示Dialog
        dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()
        
        // A transparent window background leaves only the inflated layout's own drawing visible,
        // without the default window background around it.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // With both flags off, the only ways to close the dialog are the two buttons or dismiss().
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.show()
        
        // Returning the instance lets callers chain setOnConfirmListener after show(), as
        // showIfNeeded does.
        return this
    }
    
    /**
     * 设置确认按钮点击监听
     */
    fun setOnConfirmListener(listener: () -> Unit): PermissionPurposeDialog {
        // Replaces any earlier listener, so only one confirm callback is kept per instance.
        this.onConfirmListener = listener
        return this
    }
    
    /**
     * 设置取消按钮点击监听
     */
    fun setOnCancelListener(listener: () -> Unit): PermissionPurposeDialog {
        // Replaces any earlier cancel callback; the return value allows chaining.
        this.onCancelListener = listener
        return this
    }
    
    /**
     * 关闭弹窗
     */
    fun dismiss() {
        // Does nothing if show() was never called, since dialog is still null.
        dialog?.dismiss()
    }

    companion object {
        /**
         * These strings are matched in getPermissionInfo and also become the suffix of the stored
         * agreement key built by keyFor.
         */
        const val FEATURE_SAVE_QR = "save_qr"
        const val FEATURE_SCAN_QR = "scan_qr"
        const val FEATURE_QR_RECOGNIZE = "qr_recognize"
        const val FEATURE_CHAT_CAMERA = "chat_camera"
        const val FEATURE_CHAT_FILE = "chat_file"
        const val FEATURE_VOICE_MSG = "voice_msg"
        const val FEATURE_AVATAR = "avatar"
        const val FEATURE_BACKGROUND = "background"
        const val FEATURE_CHAT_MEDIA = "chat_media"
        const val FEATURE_REPORT = "report"
        const val FEATURE_ADD_EMOJI = "add_emoji"
        const val FEATURE_VIDEO_CALL = "video_call"
        const val FEATURE_DOWNLOAD = "download"

        /**
         * All agreement flags share this one private preferences file, always opened through the
         * application context.
         */
        private const val PREF_NAME = "permission_purpose_dialog_prefs"

        // 已同意过的权限说明直接回调，否则先弹窗，确认后记录并回调
        fun showIfNeeded(
            context: Context,
            type: PermissionType,
            feature: String? = null,
            onAgree: () -> Unit
        ) {
            // A stored flag skips the dialog and calls onAgree synchronously within this call;
            // without one, onAgree runs later and only if the user confirms.
            if (isAgreed(context, type, feature)) {
                onAgree()
                return
            }
            // A new instance is made on every call, so dialog and listeners are never shared
            // between calls.
            PermissionPurposeDialog(context)
                .show(type, feature)
                .setOnConfirmListener {
                    // The flag is written before onAgree runs, so a later call with the same type
                    // and feature skips the dialog even if onAgree throws.
                    markAgreed(context, type, feature)
                    onAgree()
                }
        }

        private fun keyFor(type: PermissionType, feature: String?): String {
            // Null and empty features share one key: CAMERA with null or "" gives "agreed_CAMERA",
            // while "scan_qr" gives "agreed_CAMERA_scan_qr", and agreeing to one does not mark the
            // other.
            return if (feature.isNullOrEmpty()) "agreed_${type.name}" else "agreed_${type.name}_$feature"
        }

        /**
         * A missing key reads as false, so the first use of any type and feature pair always shows
         * the dialog.
         */
        private fun isAgreed(context: Context, type: PermissionType, feature: String?): Boolean {
            return context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(keyFor(type, feature), false)
        }

        private fun markAgreed(context: Context, type: PermissionType, feature: String?) {
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so isAgreed returns true immediately afterwards.
            context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(keyFor(type, feature), true)
                .apply()
        }
    }
}
