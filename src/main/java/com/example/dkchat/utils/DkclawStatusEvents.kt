/*
 * Broadcasts robot online-status changes in-process to registered listeners and keeps the last
 * emitted account and status for readers that subscribe later.
 */
package com.example.dkchat.utils

import java.util.concurrent.CopyOnWriteArraySet

/**
 * DKclaw 在线状态事件总线（进程内）
 */
object DkclawStatusEvents {

    interface Listener {
        fun onRobotOnlineStatusChanged(account: String, status: Int)
    }

    /**
     * The copy-on-write set ignores duplicate adds and lets a listener remove itself during emit
     * without disturbing the loop.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    @Volatile private var latestAccount: String = ""
    @Volatile private var latestStatus: Int = 0

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun emit(account: String, status: Int) {
        latestAccount = account
        latestStatus = status
        listeners.forEach { l ->
            try {
                l.onRobotOnlineStatusChanged(account, status)
            } catch (_: Exception) {
                // 单个监听器异常不影响其他监听器
            }
        }
    }

    /**
     * Returns ("", 0) before the first emit; addListener does not replay this value, so late
     * subscribers read it here.
     */
    fun getLatest(): Pair<String, Int> = latestAccount to latestStatus
}
