package com.example.dkchat.api

import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.MyReportsListData
import com.example.dkchat.network.ReportSubmitReq
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** 举报相关接口。 */
interface ReportApi {

    /**
     * 提交一条举报。
     */
    @POST("app/user/report/submit")
    fun submitReport(@Body body: ReportSubmitReq): Call<BaseResponse<Map<String, Any>>>

    /**
     * 我的举报记录。
     * - [page] / [pageSize] 可选，用于分页；不传时不带该参数。
     */
    @GET("app/user/report/myReports")
    fun getMyReports(
        @Query("page") page: Int? = null,
        @Query("pageSize") pageSize: Int? = null
    ): Call<BaseResponse<MyReportsListData>>
}
