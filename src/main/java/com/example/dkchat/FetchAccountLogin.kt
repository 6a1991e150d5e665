/*
 * Builds a login request from the account and an already hashed password, with platform ID 2 and
 * the installed app version, and sends it through the activity's API service.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.LoginReq
import retrofit2.Response

internal suspend fun fetchAccountLogin(activity: RegisterActivity, account: String, md5Pwd: String): Response<BaseResponse<Map<String, Any>>> {
    val service = activity.api
    val req = LoginReq(account = account, password = md5Pwd, platformID = 2, appVersion = RetrofitClient.installedVersionNameForRequests())
    return service.accountLogin(req)
}
