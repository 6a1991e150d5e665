package com.example.dkchat.network

/**
 * 我的举报记录列表
 */
data class MyReportsListData(
    val list: List<ReportRecordData>? = null,
    val total: Int? = null,
    val page: Int? = null,
    val pageSize: Int? = null
)
