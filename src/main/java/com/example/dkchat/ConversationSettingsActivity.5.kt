package com.example.dkchat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.PermissionPurposeDialog
import com.example.dkchat.utils.ToastUtils
import com.google.gson.Gson
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.GroupInfo

import kotlinx.coroutines.launch

class ConversationSettingsActivity : AppCompatActivity() {

    private var conversationId: String? = null
    // 会话类型：3 为群聊
    private var conversationType = 0
    private var peerUserID: String = ""
    private var groupID: String = ""
    private var currentUserID: String = ""
    private var groupInfo: GroupInfo? = null
    private var initializingMute = false
    private var initializingPin = false
    private var groupMembersAdapter: GroupMembersAdapter? = null
    
    private val TAG = "ConversationSettingsActivity"

    override fun onResume() {
        super.onResume()
        // 每次页面显示时都重新获取状态，确保显示最新状态
        refreshConversationStates()
        try {
            // Group info is only fetched for group conversations that have a groupID. Any failure
            // is swallowed so onResume still completes.
            if (conversationType == 3 && groupID.isNotEmpty()) {
                getGroupInfo(groupID)
            }
        } catch (_: Throwable) { }
    }
//-----------------------------以下为聊天背景----------------------------------------------
    private val MEDIA_PERMISSION_REQUEST_CODE = 2201

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == MEDIA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, as delivered when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePickerForBackground()
            } else {
                ToastUtils.showToast(this, "需要相册权限才能选择图片")
            }
            // This request code is fully handled here and does not reach super; every other code
            // is passed through.
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // 选择图片并上传背景图
    private fun checkAndOpenImagePickerForBackground() {
        PermissionPurposeDialog.showIfNeeded(
            this,
            PermissionPurposeDialog.PermissionType.MEDIA,
            "background"
        ) {
            // From API 33, READ_EXTERNAL_STORAGE no longer grants access to images, so on those
            // versions the picker opens without requesting it. Older versions check the permission
            // first and otherwise ask for it under MEDIA_PERMISSION_REQUEST_CODE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                openImagePickerForBackground()
            } else {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    openImagePickerForBackground()
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        MEDIA_PERMISSION_REQUEST_CODE
                    )
                }
            }
        }
    }

    private fun openImagePickerForBackground() {
        try {
            PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(object : ImageEngine {
                    override fun loadImage(context: Context, url: String, imageView: ImageView) {
                        Coil.imageLoader(context)
                            .enqueue(ImageRequest.Builder(context).data(url).target(imageView).build())
                    }

                    override fun loadImage(
                        context: Context,
                        imageView: ImageView,
                        url: String,
                        maxWidth: Int,
                        maxHeight: Int
                    ) {
                        Coil.imageLoader(context)
                            .enqueue(
                                ImageRequest.Builder(context).data(url).size(maxWidth, maxHeight)
                                    .target(imageView).build()
                            )
                    }

                    override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) {
                        Coil.imageLoader(context)
                            .enqueue(ImageRequest.Builder(context).data(url).target(imageView).build())
                    }

                    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
                        Coil.imageLoader(context)
                            .enqueue(ImageRequest.Builder(context).data(url).target(imageView).build())
                    }

                    override fun pauseRequests(context: Context) {}

                    override fun resumeRequests(context: Context) {}
                })
                .setMaxSelectNum(1)
                .setSelectionMode(SelectModeConfig.SINGLE)
                .setSelectMaxFileSize(1024L * 1024)
                .setCompressEngine(object : CompressFileEngine {
                    // Each source URI is reported back with a null result, so no compressed file
                    // is produced.
                    override fun onStartCompress(
                        context: Context,
                        source: ArrayList<Uri>,
                        call: OnKeyValueResultCallbackListener
                    ) {
                        // 不压缩，直接使用原图
                        source.forEach { call.onCallback(it.toString(), null) }
                    }
                })
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: ArrayList<LocalMedia>) {
                        // An empty result list uploads nothing. A cancelled pick is ignored as
                        // well.
                        result.firstOrNull()?.let { media ->
                            val uploadPath =
                                if (media.isCompressed) media.compressPath else media.availablePath
                            uploadBackground(uploadPath)
                        }
                    }

                    override fun onCancel() {}
                })
        } catch (e: Exception) {
            FileLogger.e(TAG, "打开图片选择器失败: ${e.message}")
            ToastUtils.showToast(this, "无法打开相册")
        }
    }

    private fun uploadBackground(path: String) {
        // An empty path returns before the dialog is created, so no undismissable dialog is left
        // on screen.
        if (path.isEmpty()) return
        // The dialog cannot be cancelled by the user, and this method never dismisses it. It is
        // handed to uploadBackgroundTask along with the activity.
        val progressDialog = ProgressDialog(this).apply {
            setMessage("正在上传背景...")
            setCancelable(false)
            show()
        }
        // lifecycleScope cancels the upload coroutine when the activity is destroyed.
        lifecycleScope.launch {
            uploadBackgroundTask(path, this@ConversationSettingsActivity, progressDialog)
        }
    }

    private fun updateConversationBackground(url: String) {
        // Without a conversation id, nothing is updated and no toast is shown.
        val convId = conversationId ?: return
        val type = conversationType
        val sourceID = if (type == 3) groupID else peerUserID

        OpenIMInitializer.updateConversationEx(
            convId,
            type,
            sourceID,
            "chatBackground",
            url
        ) { success ->
            runOnUiThread {
                if (success) {
                    ToastUtils.showToast(this, "聊天背景已设置")
                    val thumb = findViewById<ImageView>(R.id.imageChatBackgroundThumb)
                    val arrow = findViewById<ImageView>(R.id.imageChatBackgroundArrow)
                    // The fresh URL is wrapped in the same JSON shape stored in ex, so the
                    // thumbnail goes through the same parser as the value loaded from the server.
                    updateBackgroundThumbnail("{\"chatBackground\":\"$url\"}", thumb, arrow)
                } else {
                    ToastUtils.showToast(this, "设置聊天背景失败")
                }
            }
        }
    }

//---------------------------------------以上为聊天背景结束-----------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PictureSelector 使用回调，不再在此处理
    }

    /**
     * 获取图片真实路径（兼容URI）
     */
    private fun getRealPathFromURI(contentUri: Uri): String? {
        return try {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val cursor: Cursor? = contentResolver.query(contentUri, projection, null, null, null)
            val result =
                cursor?.use {
                    val column_index = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    if (it.moveToFirst()) it.getString(column_index) else null
                }
            // If no row or DATA value is found, the raw URI path is used instead. Any exception
            // yields null.
            result ?: contentUri.path
        } catch (e: Exception) {
            FileLogger.e(TAG, "获取图片真实路径失败: ${e.message}")
            null
        }
    }

    private fun refreshConversationStates() {
        val conversationId = conversationId ?: return
        val switchMute = findViewById<Switch>(R.id.switchMute)
        val switchPin = findViewById<Switch>(R.id.switchPin)

        // Both switches stay disabled while the fetch runs. Every exit path below (missing
        // sourceID, error, success) enables them again, so any new early return must do the same.
        switchMute.isEnabled = false
        switchPin.isEnabled = false

        FileLogger.d(TAG, "刷新会话状态: conversationID=$conversationId")

        // Type 3 is a group, so it is keyed by groupID; every other type is keyed by peerUserID.
        val sourceID = if (conversationType == 3) groupID else peerUserID
        if (sourceID.isEmpty()) {
            FileLogger.w(TAG, "刷新会话状态缺少 sourceID，sessionType=$conversationType")
            switchMute.isEnabled = true
            switchPin.isEnabled = true
            return
        }

        OpenIMInitializer.getConversation(
            object : OnBase<ConversationInfo> {
                override fun onError(code: Int, error: String?) {
                    runOnUiThread {
                        FileLogger.e(TAG, "刷新会话失败: code=$code, error=$error")
                        switchMute.isEnabled = true
                        switchPin.isEnabled = true
                    }
                }

                override fun onSuccess(conversation: ConversationInfo?) {
                    runOnUiThread {
                        val recvMsgOpt = conversation?.recvMsgOpt ?: 0
                        // The flag is raised only while the switch is set from the server value,
                        // so code reading it can tell this programmatic change from a user toggle.
                        // It must be cleared right after, or real taps would be mistaken for
                        // initialization.
                        initializingMute = true
                        // Both recvMsgOpt 1 and 2 show as muted. A null conversation falls back to
                        // 0 and shows as unmuted.
                        switchMute.isChecked = (recvMsgOpt == 1 || recvMsgOpt == 2)
                        initializingMute = false

                        val pinned = (conversation?.isPinned == true)
                        initializingPin = true
                        switchPin.isChecked = pinned
                        initializingPin = false

                        // 刷新背景缩略图或箭头（根据 ex 字段）
                        val thumb = findViewById<ImageView>(R.id.imageChatBackgroundThumb)
                        val arrow = findViewById<ImageView>(R.id.imageChatBackgroundArrow)
                        updateBackgroundThumbnail(conversation?.ex, thumb, arrow)

                        switchMute.isEnabled = true
                        switchPin.isEnabled = true
                    }
                }
            },
            conversationType,
            sourceID
        )
    }



    fun updateGroupInfoUI(newGroupInfo: GroupInfo) {
        FileLogger.d(TAG, "接收到群信息更新: groupName=${newGroupInfo.groupName}")
        // Updates arriving for a non-group conversation are dropped without touching the views.
        if (conversationType != 3) {
            FileLogger.d(TAG, "非群聊会话，忽略群信息更新")
            return
        }
        groupInfo = newGroupInfo
        findViewById<TextView>(R.id.tvGroupName).text = newGroupInfo.groupName ?: "未命名群组"
        
        // 刷新底部操作区
        try { setupBottomActions() } catch (_: Throwable) { }
        // 更新群公告预览
        try {
            val previewView = findViewById<TextView>(R.id.tvGroupAnnouncementPreview)
            val ann = try {
                // The getter is looked up reflectively first, falling back to the notification
                // property. Any failure gives an empty string.
                val m = newGroupInfo.javaClass.getMethod("getNotification")
                (m.invoke(newGroupInfo) as? String) ?: (newGroupInfo.notification ?: "")
            } catch (_: Throwable) { newGroupInfo.notification ?: "" }
            val clean = ann.trim()
            if (clean.isNotEmpty()) {
                previewView.text = clean
                previewView.visibility = View.VISIBLE
                // 启用跑马灯滚动
                previewView.isSelected = true
            } else {
                previewView.text = ""
                // INVISIBLE rather than GONE keeps the preview's space in the layout. Clearing
                // selection stops the marquee.
                previewView.visibility = View.INVISIBLE
                previewView.isSelected = false
            }
        } catch (_: Throwable) { }
    }

    // 根据会话 ex 字段更新聊天背景缩略图；没有则显示箭头
    private fun updateBackgroundThumbnail(ex: String?, thumb: ImageView, arrow: ImageView) {
        try {
            val url = parseChatBackgroundUrl(ex)
            FileLogger.i(TAG, "会话背景缩略图解析: ex=${ex ?: "<null>"}, url=${url ?: "<null>"}")
            // A null or blank URL hides the thumbnail and shows the arrow. A parse or load failure
            // does the same in the catch below.
            if (!url.isNullOrBlank()) {
                arrow.visibility = View.GONE
                thumb.visibility = View.VISIBLE
                val loader = Coil.imageLoader(thumb.context)
                val request = ImageRequest.Builder(thumb.context)
                    .data(url)
                    .target(thumb)
                    .build()
                loader.enqueue(request)
            } else {
                thumb.visibility = View.GONE
                arrow.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "更新背景缩略图失败: ${e.message}")
            thumb.visibility = View.GONE
            arrow.visibility = View.VISIBLE
        }
    }

    private fun parseChatBackgroundUrl(ex: String?): String? {
        if (ex.isNullOrBlank()) return null
        return try {
            val gson = Gson()
            val map = gson.fromJson(ex, java.util.HashMap::class.java) as Map<*, *>
            map["chatBackground"]?.toString()
        } catch (_: Exception) {
            // 兼容直接存URL字符串
            if (ex.startsWith("http://") || ex.startsWith("https://")) ex else null
        }
    }

    /**
     * 获取当前用户ID
     */
    private fun getCurrentUserID() {
        try {
            // On failure currentUserID is reset to an empty string, never left at a stale value.
            currentUserID = OpenIMInitializer.getLoginUserID()
            if (currentUserID.isNotEmpty()) {
                FileLogger.d(TAG, "获取当前用户ID成功: $currentUserID")
            } else {
                FileLogger.w(TAG, "获取当前用户ID为空")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "获取当前用户ID失败: ${e.message}")
            currentUserID = ""
        }
    }

    /**
     * 获取当前用户ID（供适配器使用）
     */
    private fun getCurrentUserIDForAdapter(): String {
        return currentUserID
    }

}
