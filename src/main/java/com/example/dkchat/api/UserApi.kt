package com.example.dkchat.api

import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.GetUserInfoData
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 用户相关API
 */
interface UserApi {
    
    /**
     * 根据账号获取用户信息
     * @param account 用户账号
     */
    @GET("app/user/getUserInfo")
    fun getUserInfo(@Query("account") account: String): Call<BaseResponse<GetUserInfoData>>
}
