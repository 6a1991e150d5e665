package com.example.dkchat.utils

import com.example.dkchat.model.UserInfo
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 用户相关事件总线（进程内）：资料更新、应用锁与未成年模式开关变化
 */
object UserEvents {

    interface Listener {
        fun onUserUpdated(userInfo: UserInfo) {}
        fun onAppLockStatusChanged() {}
        fun onMinorModeStatusChanged() {}
    }

    private val listeners = CopyOnWriteArraySet<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun emitUpdated(userInfo: UserInfo) = listeners.forEach { it.onUserUpdated(userInfo) }

    fun emitAppLockStatusChanged() = listeners.forEach { it.onAppLockStatusChanged() }

    fun emitMinorModeStatusChanged() = listeners.forEach { it.onMinorModeStatusChanged() }
}
