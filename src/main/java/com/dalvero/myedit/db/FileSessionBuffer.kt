/*
 * The sessions of the open tabs, keyed by the tab's stableId. Callers compare entries by identity
 * (a session replaced by a copy is no longer current), so put stores the object itself. Listeners
 * hear of every put, possibly on a background thread.
 */
package com.dalvero.myedit.db

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object FileSessionBuffer {
    interface OnBufferChangeListener {
        fun onChanged(stableId: Int, session: FileSession)
    }

    private val sessions = ConcurrentHashMap<Int, FileSession>()
    private val listeners = CopyOnWriteArrayList<OnBufferChangeListener>()

    fun put(stableId: Int, session: FileSession) {
        sessions[stableId] = session
        listeners.forEach { it.onChanged(stableId, session) }
    }

    fun get(stableId: Int): FileSession? = sessions[stableId]

    fun remove(stableId: Int) {
        sessions.remove(stableId)
    }

    fun addListener(listener: OnBufferChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: OnBufferChangeListener) {
        listeners.remove(listener)
    }
}
