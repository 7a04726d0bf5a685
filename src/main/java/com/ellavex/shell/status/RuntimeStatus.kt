/*
 * Holds the latest runtime status as an immutable snapshot and broadcasts each update to the
 * registered listeners. update replaces the volatile snapshot before notifying, so a listener
 * calling current() sees the new value. CopyOnWriteArrayList lets listeners be added or removed
 * during a broadcast.
 */
package com.ellavex.shell.status

import java.util.concurrent.CopyOnWriteArrayList

enum class RuntimeStatusLevel { IDLE, WORKING, OK, WARN, ERROR }

data class RuntimeStatusSnapshot(
    val level: RuntimeStatusLevel,
    val title: String,
    val detail: String = "",
)

/** The app's latest runtime status; every update is handed to the listeners on the caller's thread. */
object RuntimeStatus {
    @Volatile
    private var snapshot = RuntimeStatusSnapshot(RuntimeStatusLevel.IDLE, "")
    private val listeners = CopyOnWriteArrayList<(RuntimeStatusSnapshot) -> Unit>()

    fun current(): RuntimeStatusSnapshot = snapshot

    fun update(level: RuntimeStatusLevel, title: String, detail: String = "") {
        val next = RuntimeStatusSnapshot(level, title, detail)
        snapshot = next
        listeners.forEach { it(next) }
    }

    fun addListener(listener: (RuntimeStatusSnapshot) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (RuntimeStatusSnapshot) -> Unit) {
        listeners.remove(listener)
    }
}
