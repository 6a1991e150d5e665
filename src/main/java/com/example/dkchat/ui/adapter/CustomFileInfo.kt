/*
 * Immutable value holder describing a file, with its size and type kept as text.
 */
package com.example.dkchat.ui.adapter

data class CustomFileInfo(
    val fileName: String,
    val fileUrl: String,
    val fileSize: String,
    val fileType: String
)
