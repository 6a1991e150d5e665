/*
 * Wraps another comparator and breaks only its ties by putting the item with hasDraft true first;
 * items must be ConversationSortKey, or the casts throw.
 */
package com.example.dkchat.ui.adapter

import kotlin.Comparator
import kotlin.comparisons.compareValues

/**
 * 在前序比较相同时，有草稿的会话排在前面
 */
 class ConversationDraftComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val base = comparator.compare(o1, o2)
        if (base != 0) return base
        val key1 = o1 as ConversationAdapter.ConversationSortKey
        val key2 = o2 as ConversationAdapter.ConversationSortKey

        // The arguments are swapped so that true sorts before false.
        return compareValues(key2.hasDraft, key1.hasDraft)
    }
}
