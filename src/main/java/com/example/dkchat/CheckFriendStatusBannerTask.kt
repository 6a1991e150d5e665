/*
 * Asks OpenIMInitializer.checkIsFriend whether peerId is a friend and adjusts ChatActivity's
 * non-friend banner from the callback on the UI thread. The error path makes the banner sticky,
 * records the peer and shows it. The success path clears the sticky flag and fades the
 * announcement banner out only when it is showing the non-friend text.
 */
package com.example.dkchat

import com.example.dkchat.im.OpenIMInitializer

import io.openim.android.sdk.listener.OnBase

/**
 * 检查好友关系状态并显示横幅
 */
class CheckFriendStatusBannerTask(
    private val activity:ChatActivity,
    private val peerId: String
) {
    fun check() {
        try {
            OpenIMInitializer.checkIsFriend(peerId, object : OnBase<Boolean> {
                override fun onError(code: Int, error: String?) {
                    // The SDK callback may arrive off the main thread, so view and activity state
                    // are touched only inside runOnUiThread.
                    activity.runOnUiThread {
                        activity.nonFriendBannerSticky = true
                        activity.peerUserId = peerId
                        activity.showNonFriendBanner()
                    }
                }

                override fun onSuccess(data: Boolean?) {
                    activity.runOnUiThread {
                        activity.nonFriendBannerSticky = false
                        // The text check keeps other announcements that share this view from being
                        // hidden.
                        if (activity.announcementBanner.visibility == android.view.View.VISIBLE && activity.announcementBanner.text == "对方不是你的好友") {
                            activity.fadeOutBanner(activity.announcementBanner)
                            // Clearing the selection and the click listener stops the faded banner
                            // from keeping marquee state or reacting to taps.
                            activity.announcementBanner.isSelected = false
                            activity.announcementBanner.setOnClickListener(null)
                        }
                    }
                }
            })
        } catch (e: Exception) {}
    }
}
