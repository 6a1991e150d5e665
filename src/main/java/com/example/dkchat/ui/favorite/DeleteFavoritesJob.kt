package com.example.dkchat.ui.favorite

import android.content.Context
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.DeleteFavoriteReq
import com.example.dkchat.network.FavoriteItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

internal class DeleteFavoritesJob(
    private val itemsToDelete: List<FavoriteItem>,
    private val adapter: FavoriteMessageAdapter,
    private val context: Context
) {
    suspend fun deleteAll() {
        try {
            val api = RetrofitClient.api
            // Deletes run one at a time. The first failure, an exception or a refused delete, stops
            // the loop, so earlier items may already be deleted when deleteFailed is reported.
            itemsToDelete.forEach { item ->
                item.id?.let { id ->
                    val req = DeleteFavoriteReq(id)
                    val response = api.deleteFavoriteMessage(req)
                    if (!response.isSuccessful || response.body()?.code != 10000) throw IOException("删除收藏失败: ${response.code()} ${response.body()?.code}")
                }
            }
            // Items with a null id were skipped but are still passed here as deleted.
            withContext(Dispatchers.Main) {
                DeleteSelectedSuccessHandler(adapter, itemsToDelete, context).run()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                DeleteSelectedErrorHandler(context, e).run()
            }
        }
    }
}
