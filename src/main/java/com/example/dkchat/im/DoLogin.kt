/*
 * Packages a user ID and token as a no-argument function that, when invoked, starts an SDK login
 * and reports the outcome to onResult through LoginResultCallback.
 */
package com.example.dkchat.im

import io.openim.android.sdk.OpenIMClient

    class DoLogin(
        private val userId: String,
        private val imToken: String,
        private val onResult: ((Boolean, Int, String?) -> Unit)?
    ) : () -> Unit {
        override fun invoke() {
            OpenIMClient.getInstance().login(LoginResultCallback(onResult), userId, imToken)
        }
    }
