/*
 * Declares Retrofit calls for the friend list and remark-name updates; callers run the returned
 * Call objects.
 */
package com.example.dkchat.api

import com.example.dkchat.model.FriendListResponse
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.UpdateRemarkReq
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FriendApi {
    /**
     * Without arguments it asks for page 1 sized 99999, so the list comes back as one large page.
     */
    @GET("app/user/getFriendList")
    fun getFriendList(
        @Query("pageNumber") pageNumber: Int = 1,
        @Query("showNumber") showNumber: Int = 99999
    ): Call<FriendListResponse>

    /** 修改好友备注。 */
    @POST("app/user/updateRemarkName")
    fun updateRemarkName(@Body body: UpdateRemarkReq): Call<BaseResponse<Map<String, Any>>>
}
