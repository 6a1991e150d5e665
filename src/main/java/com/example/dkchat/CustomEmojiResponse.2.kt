package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.CustomEmojiListData
import retrofit2.Response

/** 拉取自定义表情列表。 */
suspend fun fetchCustomEmojiResponse(): Response<BaseResponse<CustomEmojiListData>> {
    // Raw Retrofit response; callers must check HTTP status and body themselves.
    return RetrofitClient.api.getCustomEmojiList()
}
