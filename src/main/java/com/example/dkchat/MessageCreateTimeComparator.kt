/*
 * Orders messages by createTime, smallest first.
 */
package com.example.dkchat

import io.openim.android.sdk.models.Message

/**
 * 消息排序比较器 - 按createTime升序
 */
class MessageCreateTimeComparator : Comparator<Message> {
    override fun compare(o1: Message, o2: Message): Int {
        return compareValues(o1.createTime, o2.createTime)
    }
}
