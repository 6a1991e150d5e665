package com.example.dkchat.api

import com.example.dkchat.model.BaseResponse
import com.example.dkchat.model.UserDetailResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * 用户详细信息API接口
 */
interface UserDetailApi {
    /**
     * 获取用户详细信息
     * @param token Authorization 请求头的值
     * @return 用户详细信息响应
     */
    @GET("app/user/detail")
    fun getUserDetail(
        @Header("Authorization") token: String
    ): Call<BaseResponse<UserDetailResponse>>
}
