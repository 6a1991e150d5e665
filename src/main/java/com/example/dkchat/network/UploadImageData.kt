package com.example.dkchat.network

/**
 * 图片上传响应数据：上传后的访问地址
 */
data class UploadImageData(
    val url: String? = null
)
