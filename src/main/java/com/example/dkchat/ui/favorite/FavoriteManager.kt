package com.example.dkchat.ui.favorite

import android.content.Context
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.DeleteFavoriteReq
import com.example.dkchat.network.FavoriteItem

/**
 * 收藏管理：在服务端删除收藏（app/user/favorite/delete），收藏页再按结果更新列表
 */
class FavoriteManager private constructor() {

    companion object {
        @Volatile
        private var instance: FavoriteManager? = null

        fun getInstance(context: Context): FavoriteManager {
            return instance ?: synchronized(this) {
                instance ?: FavoriteManager().also { instance = it }
            }
        }
    }

    /**
     * Success needs both HTTP success and body code 10000; a network failure is thrown to the caller.
     */
    suspend fun removeFavoriteById(id: Int): Boolean {
        val response = RetrofitClient.api.deleteFavoriteMessage(DeleteFavoriteReq(id))
        return response.isSuccessful && response.body()?.code == 10000
    }

    suspend fun removeFavorite(item: FavoriteItem): Boolean = item.id?.let { removeFavoriteById(it) } ?: false
}
