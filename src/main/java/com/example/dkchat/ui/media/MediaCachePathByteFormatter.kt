/*
 * Turns one byte into two lowercase hex digits, e.g. 10 becomes "0a".
 */
package com.example.dkchat.ui.media

private object MediaCachePathByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence {
        return String.format("%02x", byte)
    }
}
