/*
 * Builds a new OkHttpClient on every call, with 30-second connect and write timeouts.
 */
package com.example.dkchat

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object OkHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        // A read timeout of 0 disables it, so a long, quiet streaming response is never cut off by
        // the client.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
