/*
 * Replaces the activity's @-target ID list with the chosen IDs, empties atUserInfoList, and then
 * resets the shared selecting flag.
 */
package com.example.dkchat

import kotlin.jvm.internal.Ref

/**
 * @ 成员选择完成回调：填充 atUserIDList
 */
class AtMembersSelectedCallback(
    private val activity: ChatActivity,
    private val isSelectingAtMembers: Ref.BooleanRef
) : (List<String>) -> Unit {
    override fun invoke(userIds: List<String>) {
        try {
            activity.atUserIDList.clear()
            activity.atUserIDList.addAll(userIds)
            activity.atUserInfoList.clear()
        } finally {
            // This is in a finally block, so the flag still drops if the list updates throw.
            isSelectingAtMembers.element = false
        }
    }
}
