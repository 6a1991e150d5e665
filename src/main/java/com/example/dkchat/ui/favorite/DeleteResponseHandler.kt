/*
 * Applies a single-delete response to the adapter and tells the user whether the delete succeeded.
 */
package com.example.dkchat.ui.favorite

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.example.dkchat.utils.ToastUtils

class DeleteResponseHandler(
    private val response: retrofit2.Response<com.example.dkchat.network.BaseResponse<Map<String, Any>>>,
    private val adapter: FavoriteMessageAdapter,
    private val position: Int,
    private val context: Context
) {
    fun run() {
        // Success needs both an HTTP success and body code 10000; a null body or any other code
        // leaves the list untouched.
        if (response.isSuccessful && response.body()?.code == 10000) {
            // position must still point at this item, since removeAt throws when it is out of
            // range.
            adapter.favoriteList.removeAt(position)
            adapter.notifyItemRemoved(position)
            // Rebinds rows from position onward, whose indices each shifted down by one.
            adapter.notifyItemRangeChanged(position, adapter.favoriteList.size)
            (context as? Activity)?.let {
                ToastUtils.showToast(it, "删除成功")
            } ?: Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show()
        } else {
            (context as? Activity)?.let {
                ToastUtils.showToast(it, "删除失败，请重试")
            } ?: Toast.makeText(context, "删除失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }
}
