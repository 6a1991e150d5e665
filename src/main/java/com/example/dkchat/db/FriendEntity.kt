/*
 * Maps a Friend model to and from a Room row in the friends table. Plain fields are copied column
 * by column. The nested FriendUser is stored whole as Gson JSON in friendUserJson, and toModel
 * parses it back. The friend's nickname is also copied into its own column when the row is built.
 */
package com.example.dkchat.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.dkchat.model.Friend
import com.example.dkchat.model.FriendUser
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

// 好友数据库实体
@Entity(tableName = "friends")
data class FriendEntity(
    @PrimaryKey
    val userID: String,
    val ownerUserID: String,
    val remark: String,
    val createTime: Long,
    val addSource: Int,
    val operatorUserID: String,
    val ex: String,
    // 将FriendUser对象转换为JSON字符串存储
    val friendUserJson: String,
    // 好友昵称单独成列，供 FriendDao 按昵称排序
    val nickname: String = "",
    val lastUpdated: Long = System.currentTimeMillis()
) {
    companion object {
        private val gson = Gson()
        
        /**
         * The row key is the friend's own user ID, taken from friendUser rather than from the
         * owner. lastUpdated is left to its default, so each call stamps the current time.
         */
        fun fromModel(friend: Friend): FriendEntity {
            return FriendEntity(
                userID = friend.friendUser.userID,
                ownerUserID = friend.ownerUserID,
                remark = friend.remark,
                createTime = friend.createTime,
                addSource = friend.addSource,
                operatorUserID = friend.operatorUserID,
                ex = friend.ex,
                friendUserJson = gson.toJson(friend.friendUser),
                nickname = friend.friendUser.nickname
            )
        }
        
        /**
         * Rebuilds the Friend by parsing friendUserJson back into a FriendUser through a
         * TypeToken. The nickname and lastUpdated columns are not read, since the nickname is also
         * inside the JSON.
         */
        fun toModel(entity: FriendEntity): Friend {
            val type = object : TypeToken<FriendUser>() {}.type
            val friendUser = gson.fromJson<FriendUser>(entity.friendUserJson, type)
            
            return Friend(
                ownerUserID = entity.ownerUserID,
                remark = entity.remark,
                createTime = entity.createTime,
                addSource = entity.addSource,
                operatorUserID = entity.operatorUserID,
                ex = entity.ex,
                friendUser = friendUser
            )
        }
    }
}
