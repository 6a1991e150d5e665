/*
 * Deletes one favorite on the server from a coroutine. It then switches to the main dispatcher and
 * hands the response or the caught exception to the matching handler, which updates the list or
 * shows a message.
 */
package com.example.dkchat.ui.favorite

import android.content.Context
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.DeleteFavoriteReq
import com.example.dkchat.network.FavoriteItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteFavoriteCoroutine(
    private val favoriteItem: FavoriteItem,
    private val adapter: FavoriteMessageAdapter,
    private val position: Int,
    private val context: Context
) {
    suspend fun run() {
        try {
            // A null id returns before any request is sent, so neither handler runs.
            val response = RetrofitClient.api.deleteFavoriteMessage(DeleteFavoriteReq(favoriteItem.id ?: return) )

            withContext(Dispatchers.Main) {
                DeleteResponseHandler(response, adapter, position, context).run()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                DeleteErrorHandler(context, e).run()
            }
        }
    }
}
