package com.example.dkchat.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * 好友表数据操作（本地好友缓存）
 */
@Dao
interface FriendDao {

    // 查询所有好友（响应式）
    @Query("SELECT * FROM friends ORDER BY nickname ASC")
    fun getAllFriendsFlow(): Flow<List<FriendEntity>>

    // 查询所有好友（普通查询）
    @Query("SELECT * FROM friends ORDER BY nickname ASC")
    suspend fun getAllFriends(): List<FriendEntity>

    // 根据 userID 查询好友
    @Query("SELECT * FROM friends WHERE userID = :userID")
    suspend fun getFriendByUserID(userID: String): FriendEntity?

    // 插入单个好友
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFriend(friend: FriendEntity)

    // 批量插入更新好友
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFriends(friends: List<FriendEntity>)

    // 删除单个好友
    @Delete
    suspend fun deleteFriend(friend: FriendEntity)

    // 根据 userID 删除好友
    @Query("DELETE FROM friends WHERE userID = :userID")
    suspend fun deleteFriendByUserID(userID: String)

    // 删除所有好友
    @Query("DELETE FROM friends")
    suspend fun deleteAllFriends()
}
