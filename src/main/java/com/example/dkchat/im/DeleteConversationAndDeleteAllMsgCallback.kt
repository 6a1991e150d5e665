package com.example.dkchat.im

// 删除会话回调，结果不做处理
internal val deleteConversationAndDeleteAllMsgCallback: (Boolean) -> Unit = { }
