/*
 * Packs an activity, peer and dial type into a no-argument function that calls performCallBack.
 */
package com.example.dkchat

class PerformCallBackAction(
    private val activity: ChatActivity,
    private val peer: String,
    private val dialType: String
) : () -> Unit {
    override fun invoke() {
        activity.performCallBack(peer, dialType)
    }
}
