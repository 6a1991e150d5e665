/*
 * Holds one shared Room database for the conversations and friends tables and hands out their
 * DAOs; getDatabase builds it on first call and then reuses it.
 */
package com.example.dkchat.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * [Room] 数据库访问
 */
@Database(entities = [ ConversationEntity::class, FriendEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase: RoomDatabase() {  // 数据库 每个 [DAO] 对应一个抽象方法

    abstract fun conversationDao(): ConversationDao
    abstract fun friendDao(): FriendDao

    companion object {    // 单例
        @Volatile // 保证可见性，多线程操作时一个线程修改，其他线程可见
        private var INSTANCE: AppDatabase? = null

        // ?: 是 Elvis 运算符，INSTANCE 为空时才创建数据库
        fun getDatabase(context: Context): AppDatabase {
            // The unlocked read of the volatile field is the fast path, and the second null check
            // inside the lock stops two racing callers from each building a database.
            return INSTANCE ?: synchronized(this) { // synchronized 同步块
                val instance = INSTANCE ?: Room.databaseBuilder(   // 数据库初始化
                    context.applicationContext,
                    AppDatabase::class.java,
                    "dkchat_database"
                ).fallbackToDestructiveMigration()// 迁移失败时不崩溃，重建表结构，会丢失数据
                 .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
