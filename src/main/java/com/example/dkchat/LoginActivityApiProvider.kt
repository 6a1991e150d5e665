/*
 * Supplies the shared RetrofitClient API instance as a function that takes no arguments.
 */
package com.example.dkchat

import com.example.dkchat.api.ApiService
import com.example.dkchat.api.RetrofitClient

internal object LoginActivityApiProvider : () -> ApiService {
    override fun invoke(): ApiService = RetrofitClient.api
}
