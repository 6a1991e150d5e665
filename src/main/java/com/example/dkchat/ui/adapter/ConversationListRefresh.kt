/*
 * Applies a conversation list computed elsewhere to the adapter and tells the RecyclerView what
 * changed. update first replaces the adapter's items with newItemsForUi, rebuilds its index map
 * and copies the search query and unread-filter flag from the shared holders. Only then does it
 * notify, with a full refresh when forceUpdate is set or with a DiffUtil diff between oldItems and
 * backgroundItems otherwise. Failures are logged and not rethrown.
 */
package com.example.dkchat.ui.adapter

import androidx.recyclerview.widget.DiffUtil
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.models.ConversationInfo
import kotlin.jvm.internal.Ref

internal class ConversationListRefresh(
    private val adapter: ConversationAdapter,
    private val newItemsForUi: ArrayList<ConversationInfo>,
    private val bgSearchQuery: Ref.ObjectRef<String>,
    private val bgUnreadFilterEnabled: Ref.BooleanRef,
    private val forceUpdate: Ref.BooleanRef,
    private val oldItems: ArrayList<ConversationInfo>,
    private val backgroundItems: Ref.ObjectRef<ArrayList<ConversationInfo>>,
    private val action: ConversationAdapter.AdapterAction
) {
    fun update() {
        try {
            adapter.items.clear()
            adapter.items.addAll(newItemsForUi)
            // The map is rebuilt right after the items are replaced, so position lookups match the
            // new list before any notify call runs.
            adapter.rebuildIndexMap()
            adapter.searchQuery = bgSearchQuery.element
            adapter.unreadFilterEnabled = bgUnreadFilterEnabled.element
            try {

                if (forceUpdate.element) {
                    adapter.notifyDataSetChanged()
                } else {
                    val diffResult = DiffUtil.calculateDiff(
                        adapter.diffCallback(
                            oldItems,
                            backgroundItems.element
                        )
                    )
                    diffResult.dispatchUpdatesTo(adapter)
                    // A search or unread-filter change also rebinds every row, so rows the diff
                    // treats as unchanged are redrawn too.
                    if (action is ConversationAdapter.AdapterAction.SetSearchQuery ||
                        action is ConversationAdapter.AdapterAction.SetUnreadFilter
                    ) {
                        adapter.notifyItemRangeChanged(0, adapter.items.size)
                    }
                }

            } catch (e: Exception) {
                // This inner catch keeps the new items and filter state in place even when a
                // notify call fails.
                FileLogger.e(
                    "ConversationAdapter",
                    "Error in notifyDataSetChanged: ${e.message}"
                )
            }
        } catch (e: Exception) {
            FileLogger.e("ConversationAdapter", "Error in data update: ${e.message}")
        }
    }
}
