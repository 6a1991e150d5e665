/*
 * Wraps another message comparator and breaks its ties by the seq that ChatActivity reports for
 * display.
 */
package com.example.dkchat

import io.openim.android.sdk.models.Message

/**
 * 在createTime相同的情况下，使用seq排序
 */
class MessageSeqThenComparator(private val comparator: Comparator<Message>, private val activity: ChatActivity) : Comparator<Message> {
    override fun compare(o1: Message, o2: Message): Int {
        val timeCompare = comparator.compare(o1, o2)
        // Any non-zero result from the wrapped comparator decides the order; seq is not consulted.
        if (timeCompare != 0) return timeCompare
        return compareValues(activity.getMessageSeqForDisplay(o1), activity.getMessageSeqForDisplay(o2))
    }
}
