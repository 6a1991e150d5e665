/*
 * Uses the group info lookup result to decide whether the chat's announcement banner is shown. The
 * first group's notification is flattened to one line for display. The trimmed raw text is the key
 * for checking and recording that it was read. A shown banner starts its marquee after a delay,
 * and tapping it marks the text read and opens the full announcement screen.
 */
package com.example.dkchat

import android.content.Intent
import com.example.dkchat.util.AnnouncementReadStore
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo

internal class AnnouncementSuccessListener(
    private val activity: ChatActivity,
    private val gid: String,
) : OnBase<List<GroupInfo>> {
    override fun onError(code: Int, error: String?) {
        activity.fadeOutBanner(activity.announcementBanner)
        activity.announcementBanner.isSelected = false
    }

    override fun onSuccess(list: List<GroupInfo>) {
        val info = list.firstOrNull()
        val raw = info?.notification.orEmpty()
        // Turns line breaks and tabs into spaces and collapses runs of spaces, so "a\r\n\tb"
        // becomes "a  b" and then displays as "a b".
        val showNotice = raw
            .replace("\r\n", " ")
            .replace("\n", " ")
            .replace("\r", " ")
            .replace("\t", " ")
            .replace(Regex(" +"), " ")
            .trim()
        if (showNotice.isNotBlank()) {
            // The read check keys on raw.trim(), not the flattened text, so it must stay the same
            // key that markAnnouncementRead uses below.
            if (AnnouncementReadStore.isAnnouncementRead(activity, gid, raw.trim())) {
                activity.fadeOutBanner(activity.announcementBanner)
                activity.announcementBanner.setOnClickListener(null)
                activity.announcementBanner.isSelected = false
                return
            }
            activity.announcementBanner.text = showNotice
            activity.fadeInBanner(activity.announcementBanner)
            activity.announcementBanner.isSelected = false
            // Cancels any pending marquee start before posting a new one, so repeated results
            // leave only one delayed runnable on the handler.
            activity.announcementMarqueeStartRunnable?.let { activity.announcementMarqueeHandler.removeCallbacks(it) }
            activity.announcementMarqueeStartRunnable = Runnable {
                activity.announcementBanner.isSelected = true
            }
            activity.announcementMarqueeHandler.postDelayed(
                activity.announcementMarqueeStartRunnable!!,
                activity.ANNOUNCEMENT_MARQUEE_DELAY_MS,
            )
            activity.announcementBanner.setOnClickListener {
                AnnouncementReadStore.markAnnouncementRead(activity, gid, raw.trim())
                val intent = Intent(activity, GroupAnnouncementActivity::class.java)
                    .putExtra("group_id", gid)
                    .putExtra("extra_group_announcement", raw.trim())
                activity.startActivity(intent)
            }
        } else {
            activity.fadeOutBanner(activity.announcementBanner)
            activity.announcementBanner.setOnClickListener(null)
            activity.announcementBanner.isSelected = false
        }
    }
}
