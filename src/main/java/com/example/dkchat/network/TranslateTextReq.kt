/*
 * Carries the text together with a targetLanguage string; neither field is optional.
 */
package com.example.dkchat.network

data class TranslateTextReq(
    val text: String,
    val targetLanguage: String
)
