package com.example.dkchat.network

/**
 * 删除收藏请求
 */
class DeleteFavoriteReq(
    val id: Int // 收藏ID
)
