package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Stand-in for uCrop's UCropActivity (see UCrop.kt): no crop screen. It cuts the largest centred part
 * of the input image that has the requested aspect ratio (the whole image when none is given), writes
 * it as JPEG to the output Uri and finishes with RESULT_OK and the output, or with UCrop.RESULT_ERROR
 * and the error.
 */
class UCropActivity : Activity() {

    private companion object {
        const val MAX_SIDE = 4096
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val input = requireNotNull(intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)) { "no input uri" }
            val output = requireNotNull(intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)) { "no output uri" }
            val image = crop(decode(input))
            val quality = intent.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90)
            open(output).use { check(image.compress(Bitmap.CompressFormat.JPEG, quality, it)) { "could not write $output" } }
            // Only the output Uri is returned. uCrop's own result intent also carries the crop
            // aspect ratio, the output width and height, and the x and y offsets of the crop.
            setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        } catch (e: Exception) {
            setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, e))
        }
        finish()
    }

    private fun read(uri: Uri): InputStream =
        if (uri.scheme == "file") FileInputStream(File(uri.path!!))
        else requireNotNull(contentResolver.openInputStream(uri)) { "cannot read $uri" }

    private fun open(uri: Uri): OutputStream =
        if (uri.scheme == "file") FileOutputStream(File(uri.path!!))
        else requireNotNull(contentResolver.openOutputStream(uri)) { "cannot write $uri" }

    private fun decode(uri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        read(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return requireNotNull(read(uri).use { BitmapFactory.decodeStream(it, null, options) }) { "not an image: $uri" }
    }

    private fun crop(source: Bitmap): Bitmap {
        val ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
        val ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)
        if (ratioX <= 0f || ratioY <= 0f) return source
        var width = source.width
        var height = (width * ratioY / ratioX).toInt()
        if (height > source.height) {
            height = source.height
            width = (height * ratioX / ratioY).toInt()
        }
        width = width.coerceIn(1, source.width)
        height = height.coerceIn(1, source.height)
        return Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
    }
}
