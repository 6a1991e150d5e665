/*
 * Sends one multipart image part to the upload endpoint through the shared Retrofit API and
 * returns the raw Response, leaving status and body checks to the caller.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.UploadImageData
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * 上传群头像到服务器
 */
suspend fun uploadGroupAvatar(file: MultipartBody.Part): Response<BaseResponse<UploadImageData>> {
    return RetrofitClient.api.uploadImage(file)
}
