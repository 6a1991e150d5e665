/*
 * Wraps another comparator and breaks only its ties by latestMsgTime, with the larger value first;
 * items must be ConversationSortKey, or the casts throw.
 */
package com.example.dkchat.ui.adapter

import kotlin.Comparator
import kotlin.comparisons.compareValues

/**
 * 按时间排序的增强比较器
 */
class ConversationLatestMsgTimeComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val base = comparator.compare(o1, o2)
        if (base != 0) return base
        val key1 = o1 as ConversationAdapter.ConversationSortKey
        val key2 = o2 as ConversationAdapter.ConversationSortKey

        // key2 comes before key1, which makes the order descending.
        return compareValues(key2.latestMsgTime, key1.latestMsgTime)
    }
}
