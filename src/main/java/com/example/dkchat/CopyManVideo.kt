/*
 * Calls copyAssetToFile with this activity and "man.mp4" and returns its File.
 */
package com.example.dkchat

import java.io.File

suspend fun DayKeepActivity.copyManVideo(): File = copyAssetToFile(this, "man.mp4")
