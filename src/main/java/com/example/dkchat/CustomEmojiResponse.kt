package com.example.dkchat

import com.example.dkchat.api.RetrofitClient

/**
 * Suspends, so call it from a coroutine; errors are not caught here.
 */
private suspend fun fetchCustomEmojiResponse() = RetrofitClient.api.getCustomEmojiList()
