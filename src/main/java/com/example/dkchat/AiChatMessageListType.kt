/*
 * Gives Gson the full generic type List<AiChatActivity.AiChatMessage>, which erasure would
 * otherwise lose, for converting message lists.
 */
package com.example.dkchat

import com.google.gson.reflect.TypeToken

internal class AiChatMessageListType : TypeToken<List<AiChatActivity.AiChatMessage>>()
