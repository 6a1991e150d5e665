/*
 * Opens the emoji picker from a bottom sheet, making sure storage read access exists first. It
 * launches directly on API 33 and up, launches directly below that if READ_EXTERNAL_STORAGE is
 * already granted, and otherwise requests the permission and leaves the rest to the activity.
 */
package com.example.dkchat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class AddEmojiPermissionAction(
    private val activity: ChatActivity,
    private val sheet: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // TIRAMISU is API 33; this branch skips the READ_EXTERNAL_STORAGE check entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ChatActivity.launchEmojiPicker(activity, sheet)
            return
        }
        val ok = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        ) == PackageManager.PERMISSION_GRANTED
        if (ok) {
            ChatActivity.launchEmojiPicker(activity, sheet)
        } else {
            // The picker is not opened here once granted; the result comes back with request code
            // REQUEST_EMOJI_STORAGE.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                ChatActivity.REQUEST_EMOJI_STORAGE,
            )
        }
    }
}
