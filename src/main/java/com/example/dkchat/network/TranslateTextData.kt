/*
 * Pairs the input text with its translated string; both are non-null.
 */
package com.example.dkchat.network

data class TranslateTextData(
    val text: String,
    val translated: String
)
