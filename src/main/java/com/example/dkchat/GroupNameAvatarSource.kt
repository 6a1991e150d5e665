package com.example.dkchat

/**
 * 群聊头像来源：有头像 URL 时加载 URL，否则显示首字母。
 */
data class GroupNameAvatarSource(
    val url: String?,
    val letter: String
)
