/*
 * Keeps only the newest MAX_LINES log lines, each stamped with time, level, tag and the
 * throwable's toString. All three methods lock the object, so appends from logging threads never
 * interleave with dumps for the dialogs.
 */
package com.ellavex.shell.log

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** The latest log lines kept in memory (bounded) for the debug dialogs. */
object InMemoryLogBuffer {
    private const val MAX_LINES = 1000
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun append(level: String, tag: String, message: String, throwable: Throwable?) {
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        val error = throwable?.let { " | $it" }.orEmpty()
        lines.addLast("$time $level/$tag: $message$error")
        while (lines.size > MAX_LINES) lines.removeFirst()
    }

    @Synchronized
    fun dump(): String = lines.joinToString("\n")

    @Synchronized
    fun clear() = lines.clear()
}
