/*
 * Function object that detaches the given shatter overlay from its root ViewGroup when invoked.
 */
package com.example.dkchat

import android.view.ViewGroup

class RemoveOverlayAction(private val root: ViewGroup, private val overlay: ChatActivity.MessageShatterOverlayView) : ()->Unit {
        override fun invoke() {
            root.removeView(overlay)
        }}
