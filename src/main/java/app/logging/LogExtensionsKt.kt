package app.logging

import logging.LogLevel
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Maps this [LogLevel] to its short text label.
 */
internal fun LogLevel.toLetter(): String = when (this) {
    LogLevel.VERBOSE -> "V"
    LogLevel.DEBUG -> "D"
    LogLevel.INFO -> "I"
    LogLevel.WARN -> "W"
    LogLevel.ERROR -> "E"
    // ASSERT shares the error label, so both levels print as E.
    LogLevel.ASSERT -> "E"
}

/**
 * Builds a `name:id` descriptor for this thread.
 */
internal fun Thread.describeThread(): String = "$name:$id"

/**
 * Renders this [Throwable]'s stack trace as a single string.
 */
internal fun Throwable.stackTraceToString(): String {
    // This is only an initial capacity; the buffer grows to fit longer traces.
    val buffer = StringWriter(256)
    // Autoflush is off, and the explicit flush below runs before the buffer is read.
    val writer = PrintWriter(buffer, false)
    printStackTrace(writer)
    writer.flush()
    return buffer.toString()
}
