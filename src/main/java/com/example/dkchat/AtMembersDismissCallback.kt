/*
 * Resets the shared selecting flag to false whenever invoked.
 */
package com.example.dkchat

import kotlin.jvm.internal.Ref

class AtMembersDismissCallback(
    private val isSelectingAtMembers: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        isSelectingAtMembers.element = false
    }
}
