/*
 * Zero-argument scan callback: with camera permission already granted it calls launchScanInternal
 * directly, otherwise it requests the permission through the fragment's cameraPermissionLauncher.
 */
package com.example.dkchat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

internal class StartScanAction(private val fragment: ConversationFragment, private val ctx: Context) : Function0<Unit> {
    override fun invoke() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            fragment.launchScanInternal()
        } else {
            fragment.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
