package com.example.dkchat.im

/**
 * 群聊组合头像的图片源（成员头像URL或首字）
 */
data class ComposeGroupAvatarSource(val url: String?, val letter: String)
