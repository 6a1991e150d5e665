/*
 * Groups a total count with a list of DayKeepRecordItem entries; either may be null.
 */
package com.example.dkchat.network

data class DayKeepRecordsData(
    val total: Int? = null,
    val list: List<DayKeepRecordItem>? = null
)
