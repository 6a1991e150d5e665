package com.example.dkchat.network

/**
 * 图片检测响应数据
 */
data class ImageCheckData(
    val isNormal: Boolean? = true
)
