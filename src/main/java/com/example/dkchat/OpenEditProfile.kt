/*
 * Starts EditProfileActivity from the fragment, using ctx only to build the explicit intent.
 */
package com.example.dkchat

import android.content.Context
import android.content.Intent

/**
 * 打开编辑资料页面
 */
fun openEditProfile(ctx: Context, fragment: ProfileFragment) {
    val intent = Intent(ctx, EditProfileActivity::class.java)
    fragment.startActivity(intent)
}
