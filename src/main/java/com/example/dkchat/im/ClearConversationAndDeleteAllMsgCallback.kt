package com.example.dkchat.im

// 清空会话消息回调，结果不做处理
internal val clearConversationAndDeleteAllMsgCallback: (Boolean) -> Unit = { }
