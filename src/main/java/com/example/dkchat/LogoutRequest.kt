/*
 * Suspends on the shared Retrofit logout call and returns the raw response, which the caller must
 * check.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse

import retrofit2.Response

/**
 * 退出登录请求
 */
suspend fun logoutRequest(): Response<BaseResponse<Map<String, Any>>> {
    return RetrofitClient.api.logout() // 调用 ApiService 接口
}
