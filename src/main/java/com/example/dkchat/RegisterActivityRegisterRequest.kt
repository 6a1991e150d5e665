/*
 * Builds and sends the account registration request through the activity's ApiService. It maps
 * nickname to username and passes the MD5 password, phone and verification code, with platformID
 * fixed at 2.
 */
package com.example.dkchat

import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.RegisterReq
import retrofit2.Response

internal class RegisterActivityRegisterRequest(
    private val activity: RegisterActivity,
    private val nickname: String,
    private val md5Pwd: String,
    private val phoneNumber: String,
    private val code: String
) {
    /**
     * Returns the raw Retrofit Response and switches no dispatcher, so the caller picks the
     * context and checks both the HTTP status and the body code.
     */
    suspend fun send(): Response<BaseResponse<Map<String, Any>>> {
        return activity.api.register(
            RegisterReq(
                username = nickname,
                password = md5Pwd,
                phone = phoneNumber,
                verificationCode = code,
                platformID = 2
            )
        )
    }
}
