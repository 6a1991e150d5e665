/*
 * Adds the current group to a group list kept on the server. save fetches the list and parses the
 * JSON string under groupData into group objects. It appends an entry for gid only if no object
 * has that id, then uploads the whole list back and shows a result toast on the main thread. A
 * failed fetch or any exception shows the failure toast instead. The upload still runs when the
 * group was already present.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GroupSaveCoroutine(
    private val gid: String,
    private val activity: ConversationSettingsActivity
) {
    suspend fun save() {
        try {
            val api = RetrofitClient.api
            val listResp = api.getGroupList()
            val list = mutableListOf<JSONObject>()
            // A missing groupData or unparseable JSON leaves the list empty, so
            // the upload then holds only this group.
            if (listResp.isSuccessful) {
                val data = listResp.body()
                val payload = data?.data
                // The payload must be a Map whose groupData value is a String, and anything else
                // yields null.
                val jsonStr = when (payload) {
                    is Map<*, *> -> payload["groupData"] as? String
                    else -> null
                }
                if (!jsonStr.isNullOrEmpty()) {
                    runCatching {
                        val root = JSONObject(jsonStr)
                        val arr = root.optJSONArray("groups")
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val g = arr.optJSONObject(i)
                                // Array entries that are not JSON objects are skipped.
                                if (g != null) list.add(g)
                            }
                        }
                    }
                }
            } else {
                // Toasts are posted on the main dispatcher, separate from the network calls.
                withContext(Dispatchers.Main) {
                    GroupSaveFailedToast(activity).show()
                }
                return
            }
            // An object with no id reads as an empty string, so it never matches a non-empty gid.
            val exists = list.any { it.optString("id") == gid }
            if (!exists) {
                val gi = activity.groupInfo
                // The name falls back from groupInfo's name to the conversation title and then to
                // the gid itself.
                val groupName = gi?.groupName ?: activity.conversationTitle ?: gid
                val faceURL = gi?.faceURL ?: ""
                // The member count falls back to 0 if reading the list throws.
                val memberCount = runCatching { activity.groupMembersList.size }.getOrDefault(0)
                val item = JSONObject().apply {
                    put("id", gid)
                    put("name", groupName)
                    put("avatar", faceURL)
                    put("memberCount", memberCount)
                    // createTime and lastUpdateTime come from two separate clock reads, so they
                    // can differ slightly.
                    put("createTime", System.currentTimeMillis())
                    put("lastUpdateTime", System.currentTimeMillis())
                }
                list.add(item)
            }
            val root = JSONObject().apply {
                val arr = JSONArray()
                for (g in list) arr.put(g)
                put("groups", arr)
            }
            // The body carries the full list, including existing entries, and not only the new
            // one.
            val body = mapOf("groupData" to root.toString())
            val addResp = api.updateGroupList(body)
            withContext(Dispatchers.Main) {
                // exists tells the toast whether the group was already in the fetched list.
                GroupSaveResultToast(addResp, activity, exists).show()
            }
        } catch (_: Exception) {
            withContext(Dispatchers.Main) {
                GroupSaveFailedToast(activity).show()
            }
        }
    }
}
