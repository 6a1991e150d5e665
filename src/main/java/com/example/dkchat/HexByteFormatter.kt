/*
 * Turns one byte into two lowercase hex digits, for use with joinToString.
 */
package com.example.dkchat

object HexByteFormatter : ((Byte) -> CharSequence) {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
