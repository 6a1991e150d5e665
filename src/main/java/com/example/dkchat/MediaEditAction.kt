/*
 * Returns a click handler that opens a picture message in MediaViewerActivity. It picks an image
 * path, then on a background thread has ChatActivity copy the image to a temporary local file.
 * Back on the UI thread, it launches the viewer with a single IMAGE item pointing at that file.
 * The message popup is dismissed after the viewer opens or after a failure toast.
 */
package com.example.dkchat

import com.example.dkchat.ui.media.MediaItem
import com.example.dkchat.ui.media.MediaType
import com.example.dkchat.ui.media.MediaViewerActivity
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.models.Message

// 图片编辑功能 - 打开图片进行编辑
        internal fun MediaEditAction(
            message: Message,
            activity: ChatActivity
        ): () -> Unit = {

            try {
                val pictureElem = message.pictureElem
                // Preference is bigPicture URL, then source URL, then local sourcePath. Null or
                // blank URLs are skipped.
                val imagePath = pictureElem?.bigPicture?.url?.takeIf { it.isNotBlank() }
                    ?: pictureElem?.sourcePicture?.url?.takeIf { it.isNotBlank() }
                    ?: pictureElem?.sourcePath
                
                // A null or blank path skips all loading and goes straight to the failure toast.
                if (!imagePath.isNullOrBlank()) {
                    // 统一处理URL格式
                    val realImagePath = when {
                        imagePath.startsWith("http://") -> imagePath
                        imagePath.startsWith("https://") -> imagePath
                        imagePath.startsWith("content://") -> imagePath
                        imagePath.startsWith("file://") -> imagePath
                        imagePath.startsWith("/") -> "file://$imagePath"
                        else -> imagePath
                    }
                    
                    // 在后台线程中预下载图片
                    Thread {
                        // 预下载图片到本地临时文件
                        val localPath = activity.copyImageToTempForPreview(realImagePath)
                        
                        // Views and activity launches must be touched on the main thread, so the
                        // result of the background copy is handled here.
                        activity.runOnUiThread {
                            // A null or empty localPath means the temporary copy failed. Otherwise
                            // the item id falls back to the current time when clientMsgID is null.
                            // Width and height take bigPicture first, then sourcePicture, then 0.
                            if (!localPath.isNullOrEmpty()) {
                                // 使用 MediaViewerActivity 打开图片，只传本地路径
                                val mediaItem = MediaItem(
                                    id = message.clientMsgID ?: System.currentTimeMillis().toString(),
                                    type = MediaType.IMAGE,
                                    url = "file://$localPath",
                                    senderName = message.senderNickname,
                                    timestamp = message.sendTime,
                                    senderId = message.sendID,
                                    width = pictureElem?.bigPicture?.width ?: pictureElem?.sourcePicture?.width ?: 0,
                                    height = pictureElem?.bigPicture?.height ?: pictureElem?.sourcePicture?.height ?: 0
                                )
                                MediaViewerActivity.start(activity, listOf(mediaItem), 0, true, true)
                            } else {
                                ToastUtils.showToast(activity, "无法打开图片进行编辑", 0)
                            }
                            
                            // 关闭弹窗
                            activity.messagePopupWindow?.dismiss()
                        }
                    }.start()
                } else {
                    ToastUtils.showToast(activity, "无法打开图片进行编辑", 0)
                    activity.messagePopupWindow?.dismiss()
                }
            } catch (e: Exception) {
                // This only catches failures raised while choosing the path or starting the
                // thread. Work inside the thread runs outside this try.
                ToastUtils.showToast(activity, "无法打开图片编辑: ${e.message}", 0)
                activity.messagePopupWindow?.dismiss()
            }
        }
