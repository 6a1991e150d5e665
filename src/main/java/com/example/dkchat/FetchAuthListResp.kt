/*
 * Returns the raw Retrofit Response for the contact-auth list filtered by status; callers must
 * check success and catch exceptions.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.ContactAuthItem
import retrofit2.Response

suspend fun fetchAuthListResp(status: Int): Response<BaseResponse<List<ContactAuthItem>>> {
    return RetrofitClient.api.getContactAuthList(status)
}
