/*
 * Tracks running project ids in a set guarded by a mutex; callers must call release when done, or
 * that id stays blocked.
 */
package com.zalvavan.iptv.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 同一工程同一时刻只跑一个刷新。
 * [tryAcquire] 原子地抢占工程槽位，抢不到返回 false。
 */
internal class RefreshLocks {
    private val mutex = Mutex()
    private val running = mutableSetOf<String>()

    suspend fun tryAcquire(id: String): Boolean = mutex.withLock { running.add(id) }

    suspend fun release(id: String) {
        mutex.withLock { running.remove(id) }
    }
}
