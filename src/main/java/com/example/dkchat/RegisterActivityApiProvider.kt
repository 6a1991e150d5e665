/*
 * Lambda that returns RetrofitClient.api, read anew on every call, for registration code.
 */
package com.example.dkchat

import com.example.dkchat.api.ApiService
import com.example.dkchat.api.RetrofitClient

internal val registerActivityApiProvider: () -> ApiService = {
    RetrofitClient.api
}
