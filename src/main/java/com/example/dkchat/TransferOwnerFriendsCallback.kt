package com.example.dkchat

import android.widget.EditText
import android.widget.TextView
import com.example.dkchat.model.Friend
import com.example.dkchat.model.FriendListResponse
import com.example.dkchat.utils.FriendUtils
import io.openim.android.sdk.models.GroupMembersInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Refreshes the friends cache, then rebuilds the member list with the current search text so that
 * remark names appear in the shown rows.
 */
class TransferOwnerFriendsCallback(
    private val editSearch: EditText,
    private val displayMembers: MutableList<GroupMembersInfo>,
    private val allMembers: List<GroupMembersInfo>,
    private val textEmpty: TextView,
    private val adapter: TransferOwnerAdapter
) : Callback<FriendListResponse> {
    override fun onResponse(
        call: Call<FriendListResponse>,
        response: Response<FriendListResponse>
    ) {
        // A missing body or data on a successful response counts as an empty list, which is
        // still passed to updateFriendsCache. An HTTP error response leaves the cache as it is.
        val friends: List<Friend> = response.body()?.data?.friends ?: emptyList()
        if (response.isSuccessful) FriendUtils.updateFriendsCache(friends)
        ConversationSettingsActivity.refillDisplay(
            displayMembers,
            allMembers,
            textEmpty,
            adapter,
            editSearch.text?.toString().orEmpty()
        )
    }

    override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {
    }
}
