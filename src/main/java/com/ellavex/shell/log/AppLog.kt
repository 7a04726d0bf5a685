package com.ellavex.shell.log

import android.util.Log

/**
 * App-wide logging: writes to logcat and hands every line to the sink (the in-memory buffer that
 * the debug dialogs show), when one is set.
 */
object AppLog {
    @Volatile
    private var sink: ((String, String, String, Throwable?) -> Unit)? = null

    fun tag(name: String): String = name

    fun setSink(sink: ((level: String, tag: String, message: String, throwable: Throwable?) -> Unit)?) {
        this.sink = sink
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        sink?.invoke("I", tag, msg, null)
    }

    fun w(tag: String, msg: String, throwable: Throwable? = null) {
        Log.w(tag, msg, throwable)
        sink?.invoke("W", tag, msg, throwable)
    }

    /** Hot-update diagnostics: the message is built only when the line is written. */
    inline fun hotUpdateI(tag: String, msg: () -> String) = i(tag, msg())

    inline fun hotUpdateW(tag: String, msg: () -> String) = w(tag, msg())

    inline fun hotUpdateW(tag: String, throwable: Throwable?, msg: () -> String) = w(tag, msg(), throwable)
}
