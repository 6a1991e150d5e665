/*
 * Suspends while RetrofitClient.api fetches the custom emoji list, returning the raw Retrofit
 * response so callers can check status themselves.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.CustomEmojiListData
import retrofit2.Response

suspend fun fetchCustomEmojiResponse(): Response<BaseResponse<CustomEmojiListData>> = RetrofitClient.api.getCustomEmojiList()
