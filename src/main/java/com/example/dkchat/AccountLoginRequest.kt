/*
 * Sends the account login request with md5Pwd as given, the constant 2 and the installed version
 * name, and returns the raw Retrofit response for the caller to check.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.LoginReq
import retrofit2.Response

internal suspend fun LoginActivity.accountLoginRequest(
    account: String,
    md5Pwd: String
): Response<BaseResponse<Map<String, Any>>> {
    return api.accountLogin(
        LoginReq(
            account,
            md5Pwd,
            2,
            RetrofitClient.installedVersionNameForRequests()
        )
    )
}
