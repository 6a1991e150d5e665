package com.example.dkchat.ui.reader

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.MediaController

/**
 * Custom MediaController that:
 * - Always stays visible
 * - Never auto-hides
 */
class PersistentMediaController @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MediaController(context, attrs) {

    interface OnPlayStateChangeListener {
        fun onPlayStateChanged(isPlaying: Boolean)
    }

    private var playStateChangeListener: OnPlayStateChangeListener? = null

    /**
     * Passing null removes the listener.
     */
    fun setOnPlayStateChangeListener(listener: OnPlayStateChangeListener?) {
        this.playStateChangeListener = listener
    }

    // Show indefinitely - ignore any timeout parameter
    override fun show(timeout: Int) {
        // Exceptions from the framework are printed and swallowed, so a failed show never
        // propagates to the caller.
        try {
            super.show(0) // 0 = infinite
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Re-show indefinitely whenever the controller gets enabled
    override fun setEnabled(enabled: Boolean) {
        try {
            super.setEnabled(enabled)
            if (enabled) {
                // This goes through the override above, so the timeout is forced to 0 whatever is
                // passed.
                show(0) // Show indefinitely
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setAnchorView(view: View?) {
        // Only set anchor view if the view is attached to window
        try {
            // A null or detached anchor is ignored, and any previously set anchor stays in place.
            if (view != null && view.isAttachedToWindow) {
                super.setAnchorView(view)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Prevent auto-hide - do absolutely nothing
    override fun hide() {
        // Never hide the controller
    }

    // Shows the controller indefinitely and makes the view visible
    fun forceShow() {
        try {
            // Use super.show() directly to bypass our override
            super.show(0)
            // This also restores this view's own visibility flag in case it was changed directly
            // rather than through hide().
            visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
