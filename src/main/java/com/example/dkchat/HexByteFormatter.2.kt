package com.example.dkchat

/**
 * Two lowercase hex digits per byte; negative bytes wrap, so -1 gives "ff".
 */
val HexByteFormatter: (Byte) -> CharSequence = { b -> String.format("%02x", b) }
