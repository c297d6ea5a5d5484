package logging

/**
 * The app-wide log settings: which lines pass ([config], also called [filter]) and where they go
 * ([writer], also called [logger]).
 */
object LoggerHolder {
    @Volatile
    var config: LogConfig = MinLevelConfig()

    @Volatile
    var writer: LogWriter = AndroidLogTree()

    val filter: LogConfig get() = config

    val logger: LogWriter get() = writer

    fun log(level: LogLevel, tag: String, message: String, throwable: Throwable? = null) {
        if (config.isLoggable(level, tag)) writer.log(level, tag, message, throwable)
    }
}

/** The name some callers use for [LoggerHolder]. */
typealias Logging = LoggerHolder

/** Tag for log lines written on behalf of [owner]: its class name. */
fun tagOf(owner: Any): String {
    val name = owner::class.java.simpleName
    return if (name.isNullOrEmpty()) owner::class.java.name.substringAfterLast('.') else name
}

fun Any.logTag(): String = tagOf(this)

object LogTags {
    fun tagOf(owner: Any): String = logging.tagOf(owner)
}

/** Writes [message] at [level] under this object's tag; the message is built only if it passes. */
inline fun Any.log(level: LogLevel = LogLevel.DEBUG, throwable: Throwable? = null, message: () -> String) {
    val tag = tagOf(this)
    if (LoggerHolder.config.isLoggable(level, tag)) {
        LoggerHolder.writer.log(level, tag, message(), throwable)
    }
}

fun Any.log(level: LogLevel = LogLevel.DEBUG, message: String, throwable: Throwable? = null) {
    LoggerHolder.log(level, tagOf(this), message, throwable)
}
