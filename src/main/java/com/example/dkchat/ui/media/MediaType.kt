/*
 * Enumerates three media kinds: still image, video and animated GIF.
 */
package com.example.dkchat.ui.media

enum class MediaType {
    IMAGE,
    VIDEO,
    GIF
}
