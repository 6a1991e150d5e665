package com.example.dkchat

import io.openim.android.sdk.models.Message

// 媒体下载处理，并关闭消息菜单
        internal fun MessageMenuDismissAction(
            activity: ChatActivity,
            message: Message
        ): () -> Unit = {

            activity.handleMediaDownload(message)
                  activity.messagePopupWindow?.dismiss()
        }
