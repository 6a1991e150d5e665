/*
 * Calls the backend through the app's own Retrofit interfaces in plain JUnit, checking
 * registration, password and SMS login and the handling of session tokens. retrofit() builds a new
 * client per call, and its interceptor puts the given token as the raw Authorization header, so a
 * test can act as an anonymous, a signed-in or a logged-out caller. runBlocking lets the
 * suspending API methods run inside the tests.
 */
package com.example.dkchat.api

import com.example.dkchat.network.CheckPhoneReq
import com.example.dkchat.network.LoginReq
import com.example.dkchat.network.PhoneLoginReq
import com.example.dkchat.network.RegisterReq
import com.example.dkchat.network.SendLoginSmsReq
import com.example.dkchat.network.SendRegisterSmsReq
import com.example.dkchat.utils.Hash
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import server.backend.BackendServer
import server.im.ImServer

/** The rules the login and registration jobs rest on, through the app's own Retrofit interfaces. */
class BackendLoginRulesTest {
    private val phone = "13800000001"

    @Before
    fun freshServer() {
        BackendServer.start()
        BackendServer.reset()
    }

    private fun retrofit(token: String? = null): Retrofit = Retrofit.Builder()
        .baseUrl(BackendServer.start())
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().apply { token?.let { header("Authorization", it) } }.build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Built anew on every access and with no token, for the calls made before a login.
     */
    private val api get() = retrofit().create(ApiService::class.java)

    @Test
    fun registrationWithTheSmsCodeGivesAnAccountThatLogsInToBackendAndIm() = runBlocking {
        assertEquals(false, api.checkPhone(CheckPhoneReq(phone)).body()!!.data!!["isRegistered"])
        // All captcha fields are filled with arbitrary values; the SMS test below shows that empty
        // ones get no code issued. smsCodeFor then reads the code the server issued for the phone.
        assertEquals(10000, api.sendRegisterSmsCode(SendRegisterSmsReq(phone, "cid", "lot", "out", "pass", "1700000000")).body()!!.code)
        val registered = api.register(RegisterReq("小明", Hash.md5("secret1"), phone, BackendServer.smsCodeFor(phone)!!, 2)).body()!!
        val account = registered.data!!["account"] as String
        // The returned account appears again under dkNumber with the same value.
        assertEquals(account, registered.data!!["dkNumber"])

        // Login sends Hash.md5 of the password, as registration did; the imToken in the reply must
        // resolve to this account on ImServer, and jwtExpiresAtForDay must be 7.
        val login = api.accountLogin(LoginReq(account, Hash.md5("secret1"), 2, "1.3.5")).body()!!.data!!
        assertEquals(account, ImServer.userForToken(login["imToken"] as String))
        assertEquals(7, (login["jwtExpiresAtForDay"] as Number).toInt())
        // getUserDetail takes the token as an argument and is run with execute(), not as a
        // suspending call.
        val detail = retrofit().create(UserDetailApi::class.java).getUserDetail(login["token"] as String).execute().body()!!
        assertEquals(10000, detail.code)
        assertEquals(phone, detail.data!!.phoneNumber)
        assertEquals("小明", detail.data!!.username)
    }

    @Test
    fun wrongPasswordGetsTheServerMessageAndNoData() = runBlocking {
        val account = BackendServer.createAccount(phone, "secret1", "小红")
        val reply = api.accountLogin(LoginReq(account, Hash.md5("secret2"), 2, "1.3.5")).body()!!
        assertNotEquals(10000, reply.code)
        assertEquals("账号或密码错误", reply.msg)
        assertNull(reply.data)
    }

    @Test
    fun smsLoginNeedsThePassedCaptchaAndTheCodeSentToThatPhoneOnce() = runBlocking {
        BackendServer.createAccount(phone, "secret1", "小红")
        assertNotEquals(10000, api.sendLoginSmsCode(SendLoginSmsReq(phone, "cid", "", "", "", "")).body()!!.code)
        assertNull(BackendServer.smsCodeFor(phone))
        api.sendLoginSmsCode(SendLoginSmsReq(phone, "cid", "lot", "out", "pass", "1700000000"))
        val code = BackendServer.smsCodeFor(phone)!!
        // Chooses a code that surely differs from the issued one, whatever the server generated.
        val wrong = if (code == "000000") "111111" else "000000"

        // A wrong code gives no data yet leaves the right code usable; the right code succeeds
        // once, and reusing it gives no data, so a successful login consumes the code.
        assertNull(api.phoneLogin(PhoneLoginReq(phone, wrong, 2, "1.3.5")).body()!!.data)
        assertEquals(10000, api.phoneLogin(PhoneLoginReq(phone, code, 2, "1.3.5")).body()!!.code)
        assertNull(api.phoneLogin(PhoneLoginReq(phone, code, 2, "1.3.5")).body()!!.data)
    }

    @Test
    fun unknownOrLoggedOutTokenGets10401() = runBlocking {
        val account = BackendServer.createAccount(phone, "secret1", "小红")
        assertEquals(10401, retrofit("no-such-token").create(ApiService::class.java).getUserDetailForNearby().body()!!.code)

        val token = api.accountLogin(LoginReq(account, Hash.md5("secret1"), 2, "1.3.5")).body()!!.data!!["token"] as String
        val signedIn = retrofit(token).create(ApiService::class.java)
        assertEquals(10000, signedIn.getUserDetailForNearby().body()!!.code)
        // After logout the same token, sent through the same client, is refused with 10401 like an
        // unknown one.
        assertEquals(10000, signedIn.logout().body()!!.code)
        assertEquals(10401, signedIn.getUserDetailForNearby().body()!!.code)
    }
}
