package com.example.dkchat

import android.widget.EditText
import android.widget.TextView
import com.example.dkchat.model.FriendListResponse
import com.example.dkchat.utils.FriendUtils
import io.openim.android.sdk.models.GroupMembersInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Refreshes the friend cache, then re-applies the current search filter to the member list.
 */
class GroupMemberSelectorCallback(private val editSearch: EditText, private val displayMembers: MutableList<GroupMembersInfo>, private val allMembers: MutableList<GroupMembersInfo>, private val textEmpty: TextView, private val adapter: GroupMemberAdapter) : Callback<FriendListResponse> {

        /**
         * Non-2xx responses also arrive here, with a null body.
         */
        override fun onResponse(
            call: Call<FriendListResponse>,
            response: Response<FriendListResponse>
        ) {
            // 更新缓存
            val body = response.body()
            // A missing body or data on a successful response still passes an empty list to
            // updateFriendsCache. An HTTP error response leaves the cache as it is.
            val friends = body?.data?.friends ?: emptyList()
            if (response.isSuccessful) FriendUtils.updateFriendsCache(friends)
            
            // 重新应用过滤
            val query = editSearch.text?.toString() ?: ""
            showGroupMemberSelectorApplyFilter(displayMembers, allMembers, textEmpty, adapter, query)
        }

        /**
         * On failure, the cache and the shown members stay unchanged.
         */
        override fun onFailure(
            call: Call<FriendListResponse>,
            t: Throwable
        ) {
        }
    }
