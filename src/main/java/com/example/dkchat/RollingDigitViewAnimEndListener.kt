/*
 * Completes a RollingDigitView roll when its animation ends: nextChar becomes curChar, offset
 * resets to 0 and the view is redrawn.
 */
package com.example.dkchat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class RollingDigitViewAnimEndListener(private val view: DayKeepActivity.RollingDigitView) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.curChar = view.nextChar
        view.offset = 0f
        view.invalidate()
    }
}
