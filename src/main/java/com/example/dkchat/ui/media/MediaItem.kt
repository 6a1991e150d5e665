/*
 * Holds one immutable media entry that can travel through a Parcel; sizes and timestamp default to
 * 0, optional text fields to null.
 */
package com.example.dkchat.ui.media

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MediaItem(
    val id: String,
    val type: MediaType,
    val url: String,
    val thumbnailUrl: String? = null,
    val title: String? = null,
    val description: String? = null,
    val timestamp: Long = 0L,
    val senderName: String? = null,
    val senderId: String? = null,
    val width: Int = 0,
    val height: Int = 0
) : Parcelable
