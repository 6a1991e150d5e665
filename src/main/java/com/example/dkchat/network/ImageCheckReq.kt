package com.example.dkchat.network

 //** 图片检测请求数据
data class ImageCheckReq(
    val imageUrl: String
)
