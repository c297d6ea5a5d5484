package logging

/**
 * Where log lines end up (logcat through [AndroidLogTree] by default).
 */
fun interface LogWriter {
    fun log(
        priority: LogLevel,
        tag: String,
        message: String,
        throwable: Throwable?,
    )

    fun log(priority: LogLevel, tag: String, message: String) = log(priority, tag, message, null)
}

/**
 * Decides which lines are written, by level and tag.
 */
fun interface LogConfig {
    fun isLoggable(level: LogLevel, tag: String): Boolean

    fun isEnabled(level: LogLevel, tag: String): Boolean = isLoggable(level, tag)
}

/** Lets through every line at [minLevel] or above. */
class MinLevelConfig(@Volatile var minLevel: LogLevel = LogLevel.DEBUG) : LogConfig {
    override fun isLoggable(level: LogLevel, tag: String): Boolean = level >= minLevel
}
