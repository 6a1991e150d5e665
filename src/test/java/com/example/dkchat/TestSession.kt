package com.example.dkchat

import android.app.Application
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.UserInfo
import com.example.dkchat.utils.UserManager
import org.robolectric.shadows.ShadowLooper
import server.backend.BackendServer
import server.im.ImServer

/**
 * A fresh account on the backend and IM stand-ins, saved as the app's session and logged in to IM the way the app
 * does after login; the stand-ins and the IM client are emptied first. Returns the account.
 */
fun logInFreshAccount(app: Application, phone: String, nickname: String): String {
    BackendServer.start()
    if (OpenIMInitializer.isLoggedIn()) {
        OpenIMInitializer.logout(null)
        ShadowLooper.idleMainLooper()
    }
    BackendServer.reset()
    OpenIMInitializer.resetInitState()
    val me = BackendServer.createAccount(phone, "secret1", nickname)
    val imToken = ImServer.issueToken(me)
    UserManager.saveUserInfo(app, UserInfo(account = me, imToken = imToken, token = BackendServer.newSession(me), username = nickname))
    OpenIMInitializer.init(app)
    OpenIMInitializer.login(me, imToken)
    ShadowLooper.idleMainLooper()
    return me
}
