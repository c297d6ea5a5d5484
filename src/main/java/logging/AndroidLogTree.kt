/*
 * Forwards each log call to Android's logcat: the level is mapped to an Android priority, tags are
 * cut to maxTagLength only below Nougat, and the message gets a thread prefix and, if given, the
 * throwable's stack trace.
 */
package logging

import android.os.Build
import android.util.Log
import app.logging.stackTraceToString
import logging.LogWriter

class AndroidLogTree(
    private val maxTagLength: Int = 23,
) : LogWriter {

    private fun isAtLeastNougat(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    /**
     * Each listed level maps one to one; any other value is logged as an error.
     */
    private fun LogLevel.andLevel() =
        when (this) {
            LogLevel.VERBOSE -> Log.VERBOSE
            LogLevel.DEBUG -> Log.DEBUG
            LogLevel.INFO -> Log.INFO
            LogLevel.WARN -> Log.WARN
            LogLevel.ERROR -> Log.ERROR
            LogLevel.ASSERT -> Log.ASSERT
            else -> Log.ERROR
        }

    override fun log(
        priority: LogLevel,
        tag: String,
        message: String,
        throwable: Throwable?,
    ) {
        val androidPriority = priority.andLevel()
        // A 30-character tag on API 23 keeps its first 23 characters; on Nougat and later it
        // passes whole.
        val newTag = if (tag.length > maxTagLength && !isAtLeastNougat()) {
            tag.substring(0, maxTagLength)
        } else tag

        // For a message "hi" on a thread named main with id 2, this gives "(main:2) hi".
        val formatMessage = "(${Thread.currentThread().name}:${Thread.currentThread().id}) $message"
        val formatMessageWithStacktrace = if (throwable != null) {
            formatMessage + "\n" + throwable.stackTraceToString()
        } else formatMessage

        Log.println(androidPriority, newTag, formatMessageWithStacktrace)
    }
}
