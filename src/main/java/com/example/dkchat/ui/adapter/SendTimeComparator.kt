/*
 * Orders messages by send time, earliest first; messages with equal send times compare as equal.
 */
package com.example.dkchat.ui.adapter

import io.openim.android.sdk.models.Message

import java.util.Comparator

class SendTimeComparator : Comparator<Message> {
    override fun compare(o1: Message, o2: Message): Int {
        val time1 = o1.sendTime
        val time2 = o2.sendTime
        return time1.compareTo(time2)
    }
}
