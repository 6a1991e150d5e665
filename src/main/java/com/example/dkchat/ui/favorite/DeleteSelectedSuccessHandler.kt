/*
 * Applies a successful batch delete to the adapter: it drops the deleted items, empties the
 * selection and redraws, then shows a success message.
 */
package com.example.dkchat.ui.favorite

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.example.dkchat.network.FavoriteItem
import com.example.dkchat.utils.ToastUtils

class DeleteSelectedSuccessHandler(
    private val adapter: FavoriteMessageAdapter,
    private val itemsToDelete: List<FavoriteItem>,
    private val context: Context
) {
    fun run() {
        // removeAll matches by equals, so every list entry equal to a deleted item is removed.
        adapter.favoriteList.removeAll(itemsToDelete)
        adapter.selectedItems.clear()
        adapter.notifyDataSetChanged()
        // Reports a selection count of zero; a null listener skips this step.
        adapter.onSelectionChangedListener?.onSelectionChanged(0)
        (context as? Activity)?.let {
            ToastUtils.showToast(it, "删除成功")
        } ?: Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show()
    }
}
