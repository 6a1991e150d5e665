/*
 * Keeps the friend list and the conversation list in memory and mirrors both to a Room database.
 * init opens the database and, on the IO dispatcher, loads friends and then conversations into the
 * caches. The update methods swap a cache under cacheLock, bump that list's version counter, mark
 * the list as pending and launch a background save. A save writes only if its list is still the
 * pending one, and a load applies its result only if no write happened while it read. Friend
 * lookups and single-chat display names read friendsMap, while hidden conversation IDs live only
 * in memory under their own lock.
 */
package com.example.dkchat.utils

import android.content.Context
import androidx.room.withTransaction

import com.example.dkchat.db.AppDatabase
import com.example.dkchat.db.ConversationEntity
import com.example.dkchat.db.FriendEntity
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.Friend

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 好友列表工具类
 * 用于缓存好友列表和会话列表，并与数据库同步
 */
object FriendUtils {
    
    /**
     * Null until init runs; every DAO call goes through ?., so before init a load yields an empty
     * list and a save writes nothing.
     */
    private var database: AppDatabase? = null
    /**
     * Volatile so readers on other threads see a newly assigned list without taking cacheLock;
     * each cache is replaced as a whole, never mutated in place.
     */
    @Volatile
    private var friendsCache: List<Friend> = emptyList()
    // 会话缓存
    @Volatile
    private var conversationsCache: List<ConversationInfo> = emptyList()
    // 隐藏会话ID集合（仅保存在内存中）
    private val hiddenConversationIds = mutableSetOf<String>()
    // 好友Map缓存，用于快速查找
    @Volatile
    private var friendsMap: Map<String, Friend> = emptyMap()
    // Cache writes take this lock; the counters change on each write so a database load can
    // tell whether newer data arrived while it was reading.
    private val cacheLock = Any()
    /**
     * Incremented on every friend cache write. Example: a load snapshots 3, updateFriendsCache
     * raises it to 4, and the load then sees 4 != 3 and drops what it read.
     */
    private var friendsVersion = 0
    /**
     * Same scheme for conversations; deleteConversationFromDatabase also bumps it so an in-flight
     * load cannot bring back a deleted row.
     */
    private var conversationsVersion = 0
    // Database writes run one at a time in a transaction, and only the most recently requested
    // list is written.
    @Volatile
    private var pendingFriendsSave: List<Friend>? = null
    /**
     * The save methods compare against these with !==, so a newer list counts as newer even when
     * it holds equal items.
     */
    @Volatile
    private var pendingConversationsSave: List<ConversationInfo>? = null
    
    /**
     * 初始化工具类，从数据库加载好友列表和会话列表
     */
    fun init(context: Context) {
        // Assigned before the coroutine starts, so the loads below already see the database.
        database = AppDatabase.getDatabase(context)
        // 在IO线程中依次加载好友列表和会话列表，建立缓存
        CoroutineScope(Dispatchers.IO).launch {
            // Both loads run one after the other in a single coroutine, so the friend cache is
            // filled before the conversation cache.
            loadFriendsFromDatabase()
            loadConversationsFromDatabaseSync()
        }
    }
    
    /**
     * 从数据库加载会话列表到缓存（不保存隐藏状态）
     */
    private suspend fun loadConversationsFromDatabaseSync() {
        try {
            FileLogger.d("FriendUtils", "【数据库】开始从数据库同步加载会话")
            
            // 从数据库加载会话
            val versionBeforeLoad = synchronized(cacheLock) { conversationsVersion }
            // The database read happens outside cacheLock, so writers are not blocked during I/O;
            // the version snapshot taken just before makes this safe.
            val dbConversations = (database?.conversationDao()?.getAllConversations() ?: emptyList()).map {
                it.toConversationInfo()
            }
            
            synchronized(cacheLock) {
                // The loaded list is used only if no update or delete ran during the read;
                // otherwise the newer cache stays.
                if (conversationsVersion == versionBeforeLoad) conversationsCache = dbConversations
            }
            
            // This logs the current cache size, which is the newer list when the loaded one was
            // discarded.
            FileLogger.i("FriendUtils", "【数据库】✅ 成功同步从数据库加载 ${conversationsCache.size} 个会话到缓存")
        } catch (e: Exception) {
            FileLogger.e("FriendUtils", "【数据库】❌ 同步从数据库加载会话失败: ${e.message}")
        }
    }
    
    /**
     * 从数据库加载好友列表到缓存
     */
    private suspend fun loadFriendsFromDatabase() {
        try {
            // Snapshot taken before reading, for the same staleness check used by the conversation
            // load.
            val versionBeforeLoad = synchronized(cacheLock) { friendsVersion }
            val entities = database?.friendDao()?.getAllFriends() ?: emptyList()
            val friends = entities.map { FriendEntity.toModel(it) }
            synchronized(cacheLock) {
                // The list and the map are replaced together under the lock, so findFriendByUserID
                // never sees a map from a different list.
                if (friendsVersion == versionBeforeLoad) {
                    friendsCache = friends
                    // For a repeated userID the later entry wins in the map, while the list keeps
                    // both entries.
                    friendsMap = friends.associateBy { it.friendUser.userID }
                }
            }
            FileLogger.d("FriendUtils", "从数据库加载了 ${friends.size} 个好友")
        } catch (e: Exception) {
            FileLogger.e("FriendUtils", "从数据库加载好友失败: ${e.message}")
        }
    }
    
    /**
     * 更新好友列表缓存和Map，并保存到数据库
     */
    fun updateFriendsCache(friends: List<Friend>) {
        synchronized(cacheLock) {
            // Bumping the version first makes any load already running discard its result.
            friendsVersion++
            friendsCache = friends
            friendsMap = friends.associateBy { it.friendUser.userID }
            // Recorded under the same lock as the cache, so the save started below can tell
            // whether a later call replaced it.
            pendingFriendsSave = friends
        }
        // 保存到数据库
        CoroutineScope(Dispatchers.IO).launch {
            // Each call starts its own coroutine. If calls A then B race, A's save finds B pending
            // and skips, so only B's list reaches the table.
            saveFriendsToDatabase(friends)
        }
    }
    
    /**
     * 保存好友列表到数据库（先清空再写入）
     */
    private suspend fun saveFriendsToDatabase(friends: List<Friend>) {
        try {
            // The pending check, the delete and the insert run in one transaction, so the check
            // cannot go stale between them.
            database?.withTransaction {
                // A newer list has been requested, so this one is not written.
                if (friends !== pendingFriendsSave) return@withTransaction
                // The table is replaced as a whole. An exception rolls the delete back and is only logged.
                database?.friendDao()?.deleteAllFriends()
                // Converted inside the transaction after the pending check, so a skipped save does
                // no conversion work.
                val entities = friends.map { FriendEntity.fromModel(it) }
                database?.friendDao()?.insertFriends(entities)
                FileLogger.d("FriendUtils", "保存了 ${friends.size} 个好友到数据库")
            }
        } catch (e: Exception) {
            FileLogger.e("FriendUtils", "保存好友到数据库失败: ${e.message}")
        }
    }
    
    /**
     * 获取从数据库加载的好友列表（返回缓存）
     * @return 好友列表
     */
    fun getFriendsFromDatabase(): List<Friend> {
        // Returns the same cache as getFriendsCache; no database read happens here.
        return friendsCache
    }
    
    /**
     * 获取缓存的好友列表
     * @return 缓存的好友列表
     */
    fun getFriendsCache(): List<Friend> {
        return friendsCache
    }
    
    /**
     * 根据userID查找好友
     * @param userID 用户ID
     * @return 好友信息，如果不存在则返回null
     */
    fun findFriendByUserID(userID: String): Friend? {
        // Returns null for any user until a load or update has filled the map.
        return friendsMap[userID]
    }
    
    /**
     * 判断用户是否为机器人（userType为2的好友）
     * @param userID 用户ID
     */
    fun isRobotUser(userID: String): Boolean {
        // A blank ID returns false without a lookup.
        if (userID.isBlank()) {
            return false
        }
        val friend = findFriendByUserID(userID) ?: return false
        // Users not in the friend cache are never reported as robots.
        return friend.friendUser.userType == 2
    }
    
    /**
     * 获取好友的备注名
     * @param userID 用户ID
     * @return 备注名或null
     */
    fun getRemarkName(userID: String): String? {
        val friend = findFriendByUserID(userID) ?: return null
        // 优先使用好友备注
        if (friend.friendUser.remarkName.isNotEmpty()) {
            // friendUser.remarkName wins over friend.remark; an empty string counts as no remark.
            return friend.friendUser.remarkName
        }
        // 其次使用好友备注（兼容字段）
        if (friend.remark.isNotEmpty()) {
            return friend.remark
        }
        // 如果没有备注，返回null
        return null
    }
    
    /**
     * 更新好友备注
     * @param userID 用户ID
     * @param remarkName 新的备注名
     */
    fun updateFriendRemark(userID: String, remarkName: String) {
        try {
            val friend = findFriendByUserID(userID)
            // An unknown userID does nothing. Only the in-memory list and map change here; nothing
            // is written to the database by this method.
            if (friend != null) {
                // 更新好友信息
                val updatedFriend = friend.copy(
                    friendUser = friend.friendUser.copy(
                        remarkName = remarkName
                    )
                )
                
                // 更新缓存和Map
                synchronized(cacheLock) {
                    // Rebuilt from the current cache inside the lock, so a list swapped in by
                    // another thread is not overwritten with an older copy.
                    val updatedList = friendsCache.map {
                        if (it.friendUser.userID == userID) updatedFriend else it
                    }
                    friendsCache = updatedList
                    friendsMap = updatedList.associateBy { it.friendUser.userID }
                }
                
                // 同时更新单聊会话的显示名称
                updateSingleChatShowNameByUserID(userID)
                
                // Logged right after the conversation lookup is requested; the display name
                // changes later, in the callback.
                FileLogger.i("FriendUtils", "已更新好友备注: userID=$userID, 新备注=$remarkName")
            }
        } catch (e: Exception) {
            FileLogger.e("FriendUtils", "更新好友备注失败: ${e.message}")
        }
    }
    
    /**
     * 根据用户ID更新单聊会话的显示名称
     * @param userID 用户ID
     */
    fun updateSingleChatShowNameByUserID(userID: String) {
        try {
            // 获取会话信息
            val conversationCallback = object : OnBase<ConversationInfo> {
                override fun onError(code: Int, error: String?) {
                    FileLogger.e("FriendUtils", "获取会话信息失败: code=$code, error=$error")
                }
                
                // A null conversation is ignored.
                override fun onSuccess(data: ConversationInfo?) {
                    data?.let { conversation ->
                        // 更新会话显示名称
                        val displayName = getRemarkName(userID)
                        // When no remark remains, "" is passed, and updateSingleChatShowName then
                        // falls back to the nickname from the friend cache.
                        updateSingleChatShowName(conversation, displayName ?: "")
                    }
                }
            }
            
            // 根据用户ID获取单聊会话信息
            OpenIMInitializer.getConversation(conversationCallback, 1, userID)
            
        } catch (e: Exception) {
            FileLogger.e("FriendUtils", "更新单聊会话显示名称失败: ${e.message}")
        }
    }
    
    /**
     * 获取单聊会话的显示名称，优先使用备注，其次使用昵称
     * @param conversation 会话信息
     * @return 显示名称
     */
    fun getSingleChatDisplayName(conversation: ConversationInfo): String {
        // 如果不是单聊，直接返回原显示名称
        if (getConversationType(conversation) != 1) {
            // Only type 1 is handled as a single chat, matching the type passed to getConversation
            // above.
            return conversation.showName ?: ""
        }
        
        val userID = conversation.userID
        if (userID.isNullOrEmpty()) {
            // Without a userID there is no friend to look up, so the stored showName is kept.
            return conversation.showName ?: ""
        }
        
        // 查找好友信息（只从friendsMap中查找）
        val friend = findFriendByUserID(userID)
        
        if (friend != null) {
            // 优先使用好友备注
            val displayName = when {
                friend.friendUser.remarkName.isNotEmpty() -> friend.friendUser.remarkName ?: ""
                friend.remark.isNotEmpty() -> friend.remark ?: ""
                else -> null
            }
            
            // Same priority as getRemarkName: friendUser.remarkName, then friend.remark.
            if (!displayName.isNullOrEmpty()) {
                return displayName
            }
            
            // 使用好友昵称
            if (friend.friendUser.nickname.isNotEmpty()) {
                // Example: a friend with no remark and nickname "Amy" yields "Amy".
                return friend.friendUser.nickname ?: ""
            }
        }
        
        // 如果好友缓存中找不到，返回conversation中的显示名称
        return conversation.showName ?: ""
    }
    
    /**
     * 更新单聊会话的显示名称，优先使用备注，其次使用昵称
     * @param conversation 会话信息
     * @param remarkName 新的备注名称（可选，如果不提供则从好友信息中获取）
     * @return 更新后的会话信息
     */
    fun updateSingleChatShowName(conversation: ConversationInfo, remarkName: String? = null): ConversationInfo {
        // 当前仅支持单聊类型的备注更新
        if (getConversationType(conversation) != 1) {
            // Non-single chats come back unchanged.
            return conversation
        }
        
        // 获取当前应该显示的名称（优先备注，其次昵称）
        val displayName = getSingleChatDisplayName(conversation)
        
        // 如果提供了remarkName参数，则直接使用
        if (!remarkName.isNullOrEmpty()) {
            // The passed object is mutated in place and returned, so callers holding the same
            // instance see the new name.
            conversation.showName = remarkName
            return conversation
        }
        
        // 如果好友列表中存在该好友（有备注或昵称），则更新显示名称
        if (displayName.isNotEmpty()) {
            // An empty displayName leaves showName untouched.
            conversation.showName = displayName
        }
        
        // 如果好友列表中不存在，则保持现有的显示名称
        return conversation
    }
    
    /**
     * 获取会话类型的工具方法
     * @param conversation 会话信息
     * @return 会话类型
     */
    fun getConversationType(conversation: ConversationInfo): Int {
        // Reads the type directly from the SDK object.
        return conversation.conversationType
    }
    
    /**
     * 更新会话列表缓存并保存到数据库
     * @param conversations 会话列表
     */
    fun updateConversationsCache(conversations: List<ConversationInfo>) {
        synchronized(cacheLock) {
            // Bumped with the cache swap, so a conversation load started earlier discards its
            // result.
            conversationsVersion++
            conversationsCache = conversations
            // Marks this exact list as the one the next save must write.
            pendingConversationsSave = conversations
        }
        // 保存到数据库
        CoroutineScope(Dispatchers.IO).launch {
            // Conversation saves follow the same newest-wins rule as friend saves.
            saveConversationsToDatabase(conversations)
        }
    }
    
    /**
     * 保存会话列表到数据库（先清空再写入）
     */
    private suspend fun saveConversationsToDatabase(conversations: List<ConversationInfo>) {
        try {
            // Logged before the pending check, so it also appears for saves that get skipped.
            FileLogger.d("FriendUtils", "【数据库】开始保存 ${conversations.size} 个会话到数据库")
            database?.withTransaction {
                // A newer list has been requested, so this one is not written.
                if (conversations !== pendingConversationsSave) return@withTransaction
                // The table is cleared and refilled in the same transaction; a failure rolls back
                // the delete and is only logged.
                database?.conversationDao()?.deleteAllConversations()
                // The whole list is converted at once just before the insert.
                val entities = ConversationEntity.fromConversationList(conversations)
                database?.conversationDao()?.insertConversations(entities)
                FileLogger.i("FriendUtils", "【数据库】✅ 成功保存 ${conversations.size} 个会话到数据库")
            }
        } catch (e: Exception) {
            FileLogger.e("FriendUtils", "【数据库】❌ 保存会话到数据库失败: ${e.message}")
        }
    }
    
    /**
     * 获取从数据库加载的会话列表（返回缓存）
     */
    fun getConversationsFromDatabase(): List<ConversationInfo> {
        // No database access; returns whatever the last load or update left in the cache.
        return conversationsCache
    }
    
    /**
     * 从数据库加载会话列表（异步加载并更新缓存）
     */
    fun loadConversationsFromDatabase() {
        try {
            // The read runs on the IO dispatcher and the method returns before it finishes.
            CoroutineScope(Dispatchers.IO).launch {
                FileLogger.d("FriendUtils", "【数据库】开始从数据库加载会话")
                val entities = database?.conversationDao()?.getAllConversations() ?: emptyList()
                val conversations = entities.map { it.toConversationInfo() }
                conversationsCache = conversations
                FileLogger.i("FriendUtils", "【数据库】✅ 成功从数据库加载 ${conversations.size} 个会话")
            }
        } catch (e: Exception) {
            FileLogger.e("FriendUtils", "【数据库】❌ 从数据库加载会话失败: ${e.message}")
        }
    }
    
    /**
     * 从数据库删除会话
     */
    fun deleteConversationFromDatabase(conversationID: String) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                FileLogger.d("FriendUtils", "【数据库】开始删除会话: conversationID=$conversationID")
                // The row is deleted first, then the cache is filtered.
                database?.conversationDao()?.deleteConversation(conversationID)
                // 同时从缓存中移除
                synchronized(cacheLock) {
                    // The bump makes a concurrent conversation load drop its pre-delete result.
                    conversationsVersion++
                    conversationsCache = conversationsCache.filter { it.conversationID != conversationID }
                }
                FileLogger.i("FriendUtils", "【数据库】✅ 成功删除会话: conversationID=$conversationID")
            }
        } catch (e: Exception) {
            FileLogger.e("FriendUtils", "【数据库】❌ 删除会话失败: ${e.message}")
        }
    }
    
    /**
     * 清空所有会话
     */
    fun deleteAllConversationsFromDatabase() {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                FileLogger.d("FriendUtils", "【数据库】开始清空所有会话")
                // Clears the conversation table on the IO dispatcher before the cache is emptied.
                database?.conversationDao()?.deleteAllConversations()
                // 同时清空缓存
                conversationsCache = emptyList()
                FileLogger.i("FriendUtils", "【数据库】✅ 成功清空所有会话")
            }
        } catch (e: Exception) {
            FileLogger.e("FriendUtils", "【数据库】❌ 清空会话失败: ${e.message}")
        }
    }
    
    /**
     * 设置会话隐藏状态
     * 只保存到内存，不保存到数据库
     */
    fun setConversationHidden(conversationID: String) {
        // The hidden set is guarded by locking on itself, independent of cacheLock.
        synchronized(hiddenConversationIds) {
            hiddenConversationIds.add(conversationID)
            FileLogger.i("FriendUtils", "【内存】隐藏会话: ID=$conversationID")
        }
    }
    
    /**
     * 取消隐藏会话
     * 只从内存中删除
     */
    fun unsetConversationHidden(conversationID: String) {
        synchronized(hiddenConversationIds) {
            hiddenConversationIds.remove(conversationID)
            FileLogger.i("FriendUtils", "【内存】取消隐藏会话: ID=$conversationID")
        }
    }
    
    /**
     * 检查会话是否被隐藏
     * 只从内存中读取
     */
    fun isConversationHidden(conversationID: String): Boolean {
        synchronized(hiddenConversationIds) {
            // Hidden state is kept only in memory, so this is false after a restart or
            // clearHiddenConversations.
            return hiddenConversationIds.contains(conversationID)
        }
    }
    
    /**
     * 清空隐藏会话列表
     */
    fun clearHiddenConversations() {
        synchronized(hiddenConversationIds) {
            hiddenConversationIds.clear()
            FileLogger.i("FriendUtils", "【内存】清空隐藏会话列表")
        }
    }
    
    /**
     * 接收到新消息或会话更新时更新会话数据
     * 如果会话被隐藏，取消隐藏状态并通知UI
     */
    fun updateConversationIfNeeded(conversationInfo: ConversationInfo) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                // A conversation without an ID is ignored.
                val conversationID = conversationInfo.conversationID ?: return@launch
                
                // 如果会话被隐藏，取消隐藏
                if (isConversationHidden(conversationID)) {
                    unsetConversationHidden(conversationID)
                    FileLogger.i("FriendUtils", "【内存】重置会话隐藏状态: conversationID=$conversationID, 现在会显示")
                    
                    // 主线程中发送事件
                    withContext(Dispatchers.Main) {
                        // ConversationEvents.emitChanged is called on the main thread with just
                        // this conversation, so listeners can show it again.
                        ConversationEvents.emitChanged(listOf(conversationInfo))
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger.e("FriendUtils", "更新会话数据失败: ${e.message}")
        }
    }
}
