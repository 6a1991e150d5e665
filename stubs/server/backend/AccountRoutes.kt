/*
 * Maps each "METHOD path" key to a handler that BackendServer calls with the parsed request, then
 * wraps the return value in the reply envelope; fail aborts a handler with the FAIL code. Handlers
 * change BackendServer.db and ImServer, and those under app/user/ read r.user, which the server
 * sets from the token. Login accepts an account number or phone and compares the password as sent.
 * Phone login, registration and account deletion use up the SMS code that the send endpoints
 * stored, and those two send endpoints require opposite registration states. Friend lists page by
 * showNumber and pageNumber, both clamped to at least 1, so page 2 of size 10 skips 10. Versions
 * compare part by part, counting non-numeric or missing parts as 0, so 1.10 beats 1.9.
 */
package server.backend

import server.im.ImServer
import server.backend.BackendServer.db
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/*
 * Stand-in for the backend's account endpoints (login, SMS, registration, profile, friends' extras,
 * account deletion), part of the HTTP backend replacement started by BackendServer.
 */

internal const val TRTC_SDK_APP_ID = 1400000001
private const val DELETE_CONFIRM_TEXT = "我知晓并注销账号"
private val none = emptyMap<String, Any>()

internal val accountRoutes: Map<String, (Req) -> Any?> = mapOf(
    "POST app/login" to { r ->
        val id = r.need("account")
        val account = db.accounts[id] ?: db.byPhone(id)
        if (account == null || account.password != r.need("password")) fail("账号或密码错误")
        loginData(account)
    },
    "POST app/phoneLogin" to { r ->
        val phone = r.need("phoneNumber")
        val account = db.byPhone(phone) ?: fail("该手机号未注册")
        BackendServer.useSmsCode(phone, r.str("smsCode").orEmpty().trim())
        loginData(account)
    },
    "POST app/checkPhoneNumber" to { r -> mapOf("isRegistered" to (db.byPhone(r.need("phoneNumber")) != null)) },
    "POST app/sendLoginSmsCode" to { r ->
        val phone = checkCaptcha(r)
        if (db.byPhone(phone) == null) fail("该手机号未注册")
        BackendServer.newSmsCode(phone)
        none
    },
    "POST app/sendSmsCode" to { r ->
        val phone = checkCaptcha(r)
        if (db.byPhone(phone) != null) fail("该手机号已注册")
        BackendServer.newSmsCode(phone)
        none
    },
    "POST app/register" to { r ->
        val phone = r.need("phone")
        val nickname = r.need("username")
        val password = r.need("password")
        if (db.byPhone(phone) != null) fail("该手机号已注册")
        BackendServer.useSmsCode(phone, r.str("verificationCode").orEmpty().trim())
        val account = BackendServer.register(phone, password, nickname)
        mapOf("account" to account.account, "dkNumber" to account.account, "userID" to account.account, "username" to nickname)
    },
    "POST app/checkVersion" to { r ->
        val current = r.str("version").orEmpty()
        val latest = BackendServer.latestVersion ?: current
        mapOf(
            "hasUpdate" to (compareVersions(latest, current) > 0), "forceUpdate" to false,
            "downloadUrl" to "", "updateLog" to "", "latestVersion" to latest
        )
    },
    "GET app/user/detail" to { r -> profile(r.user) },
    "POST app/user/logout" to { r -> db.sessions.remove(r.token); none },
    "POST app/user/getTRTCUserSig" to { r ->
        val expires = System.currentTimeMillis() / 1000 + BackendServer.TOKEN_DAYS * 86_400L
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(db.trtcKey, "HmacSHA256")) }
        val sig = mac.doFinal("${r.user.account}:$TRTC_SDK_APP_ID:$expires".toByteArray())
        mapOf("account" to r.user.account, "sdkappid" to TRTC_SDK_APP_ID, "userSig" to "$expires." + sig.joinToString("") { "%02x".format(it) })
    },
    "POST app/user/reportClientStatus" to { r ->
        r.user.clientStatus = mapOf("clientStatus" to r.int("clientStatus"), "currentPage" to r.str("currentPage"), "timestamp" to r.str("timestamp"))
        none
    },
    "POST app/user/updateDeviceToken" to { r ->
        val headers = r.exchange.requestHeaders
        r.user.device = mapOf("platformID" to r.int("platformID"), "deviceToken" to r.need("deviceToken")) +
            listOf("DeviceBrand", "DeviceModel", "DeviceVersion", "DeviceSystemVersion").associateWith { headers.getFirst(it) }
        none
    },
    "POST app/user/update" to { r ->
        val user = r.user
        val nickname = r.part("username")?.text.orEmpty()
        if (nickname.isEmpty()) fail("昵称不能为空")
        r.part("enable_phone_search")?.let { user.enablePhoneSearch = it.text == "1" }
        r.part("enable_account_search")?.let { user.enableAccountSearch = it.text == "1" }
        r.file()?.let { user.faceURL = storeUpload(it) }
        user.nickname = nickname
        ImServer.registerUser(user.account, user.nickname, user.faceURL)
        profile(user)
    },
    "POST app/user/updateGender" to { r ->
        val gender = r.int("gender")
        if (gender !in 0..2) fail("性别参数错误")
        r.user.gender = gender
        mapOf("gender" to gender)
    },
    "GET app/user/getUserInfo" to { r ->
        val key = r.query["account"].orEmpty().trim()
        val target = db.accounts[key] ?: db.byPhone(key) ?: fail("用户不存在")
        val me = r.user.account
        val mine = friendsOf(me).containsKey(target.account)
        val theirs = friendsOf(target.account).containsKey(me)
        mapOf(
            "selfAccount" to me, "enablePhoneSearch" to target.enablePhoneSearch, "enableAccountSearch" to target.enableAccountSearch,
            "username" to target.nickname, "account" to target.account, "faceURL" to target.faceURL, "userType" to 1,
            "remarkName" to r.user.remarks[target.account], "friendshipStatus" to (mine && theirs),
            "inUser1Friends" to mine, "inUser2Friends" to theirs
        )
    },
    "GET app/user/getFriendList" to { r ->
        val user = r.user
        val all = friendsOf(user.account).entries.mapNotNull { (id, since) ->
            val friend = db.accounts[id] ?: return@mapNotNull null
            mapOf(
                "ownerUserID" to user.account, "remark" to "", "createTime" to since, "addSource" to 1,
                "operatorUserID" to user.account, "ex" to "",
                "friendUser" to mapOf(
                    "userID" to friend.account, "nickname" to friend.nickname, "faceURL" to friend.faceURL, "ex" to "",
                    "createTime" to since, "appMangerLevel" to 0, "globalRecvMsgOpt" to 0,
                    "remarkName" to user.remarks[friend.account].orEmpty(), "userType" to 1
                )
            )
        }
        val size = r.query["showNumber"]?.toIntOrNull()?.coerceAtLeast(1) ?: all.size.coerceAtLeast(1)
        val page = r.query["pageNumber"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        mapOf("friends" to all.drop((page - 1) * size).take(size), "total" to all.size)
    },
    "POST app/user/updateRemarkName" to { r ->
        val target = db.accounts[r.need("friendAccount")] ?: fail("用户不存在")
        val remark = r.str("remarkName").orEmpty().trim()
        if (remark.isEmpty()) r.user.remarks.remove(target.account) else r.user.remarks[target.account] = remark
        mapOf("friendAccount" to target.account, "remarkName" to remark)
    },
    "POST app/user/deleteAccount" to { r ->
        if (r.str("confirmText")?.trim() != DELETE_CONFIRM_TEXT) fail("确认文案不正确")
        BackendServer.useSmsCode(r.user.phone, r.str("smsCode").orEmpty().trim())
        db.accounts.remove(r.user.account)
        db.sessions.values.removeIf { it.account == r.user.account }
        none
    },
)

/** What a login hands the app: its session token (valid [BackendServer.TOKEN_DAYS] days) and the IM token. */
private fun loginData(account: Account): Map<String, Any> {
    ImServer.registerUser(account.account, account.nickname, account.faceURL)
    return mapOf(
        "account" to account.account, "userID" to account.account, "username" to account.nickname,
        "phoneNumber" to account.phone, "faceURL" to account.faceURL,
        "token" to BackendServer.newSession(account.account), "jwtExpiresAtForDay" to BackendServer.TOKEN_DAYS,
        "imToken" to ImServer.issueToken(account.account), "imTokenExpires" to 0
    )
}

/** A user's friends (userID -> since, ms): one friendship, kept by the IM server stand-in. */
internal fun friendsOf(userID: String): Map<String, Long> = ImServer.friendsOf(userID)

internal fun befriend(a: String, b: String) = ImServer.befriend(a, b)

private fun profile(user: Account) = mapOf(
    "account" to user.account, "username" to user.nickname, "phoneNumber" to user.phone, "faceURL" to user.faceURL,
    "enableAccountSearch" to user.enableAccountSearch, "enablePhoneSearch" to user.enablePhoneSearch, "gender" to user.gender
)

/** The captcha stand-in passes; its result fields only have to be there. Returns the phone number. */
private fun checkCaptcha(r: Req): String {
    val phone = r.need("phoneNumber")
    if (listOf("captchaId", "lot_number", "captcha_output", "pass_token", "gen_time").any { r.str(it).isNullOrBlank() }) {
        fail("图形验证未通过")
    }
    return phone
}

private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
