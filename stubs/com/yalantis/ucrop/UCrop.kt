package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Stand-in for uCrop's UCrop (com.yalantis.ucrop; the only build a registry here serves is made for
 * the old support library and can't run beside AndroidX): the request/result codes, the intent extras
 * UCropActivity reads and writes, and the options the app sets.
 */
object UCrop {
    const val REQUEST_CROP = 3001
    const val RESULT_ERROR = Activity.RESULT_FIRST_USER

    const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
    const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
    const val EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX"
    const val EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY"
    const val EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.CompressionQuality"
    const val EXTRA_ERROR = "com.yalantis.ucrop.Error"

    fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)

    fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as? Throwable

    /** The crop is a plain centre crop with no screen: only the compression quality has an effect. */
    class Options {
        val optionBundle = Bundle()

        fun setCompressionQuality(quality: Int) = optionBundle.putInt(EXTRA_COMPRESSION_QUALITY, quality)
        fun setHideBottomControls(hide: Boolean) {}
        fun setFreeStyleCropEnabled(enabled: Boolean) {}
        fun setToolbarTitle(title: String?) {}
        fun setShowCropFrame(show: Boolean) {}
        fun setShowCropGrid(show: Boolean) {}
    }
}
