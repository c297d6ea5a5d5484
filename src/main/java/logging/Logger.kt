package logging

/**
 * A logger with a fixed [tag], writing through [LoggerHolder]. Its companion is the app's default
 * logger, so `Logger.e(...)`, `Logger.info(...)` and the like log under the tag "App".
 */
open class Logger(val tag: String) {

    val config: LogConfig get() = LoggerHolder.config
    val filter: LogConfig get() = LoggerHolder.config
    val writer: LogWriter get() = LoggerHolder.writer
    val messages: LogWriter get() = LoggerHolder.writer

    fun isLoggable(level: LogLevel): Boolean = config.isLoggable(level, tag)

    fun log(level: LogLevel, message: String?, throwable: Throwable? = null) {
        if (config.isLoggable(level, tag)) {
            writer.log(level, tag, message.orEmpty(), throwable)
        }
    }

    fun log(message: String) = log(LogLevel.DEBUG, message, null)

    fun log(owner: Any, message: String) = log(LogLevel.DEBUG, "${tagOf(owner)}: $message", null)

    fun v(message: String?) = log(LogLevel.VERBOSE, message)
    fun d(message: Any?) = log(LogLevel.DEBUG, message?.toString())
    fun d(throwable: Throwable) = log(LogLevel.DEBUG, throwable.message, throwable)
    fun i(message: String?) = log(LogLevel.INFO, message)
    fun w(message: String?) = log(LogLevel.WARN, message)
    fun e(message: String?) = log(LogLevel.ERROR, message)
    fun e(throwable: Throwable) = log(LogLevel.ERROR, throwable.message, throwable)
    fun e(throwable: Throwable?, message: String?) = log(LogLevel.ERROR, message, throwable)
    fun e(message: String?, throwable: Throwable?) = log(LogLevel.ERROR, message, throwable)

    inline fun d(throwable: Throwable? = null, message: () -> String) {
        if (isLoggable(LogLevel.DEBUG)) log(LogLevel.DEBUG, message(), throwable)
    }

    inline fun e(throwable: Throwable? = null, message: () -> String) {
        if (isLoggable(LogLevel.ERROR)) log(LogLevel.ERROR, message(), throwable)
    }

    fun debug(message: String?) = log(LogLevel.DEBUG, message)
    fun info(message: String?) = log(LogLevel.INFO, message)
    fun warn(message: String?) = log(LogLevel.WARN, message)
    fun error(message: String?) = log(LogLevel.ERROR, message)
    fun error(throwable: Throwable) = log(LogLevel.ERROR, throwable.message, throwable)
    fun error(message: String?, throwable: Throwable?) = log(LogLevel.ERROR, message, throwable)
    fun error(throwable: Throwable?, message: String?) = log(LogLevel.ERROR, message, throwable)

    fun logError(message: String?, throwable: Throwable?) = error(message, throwable)
    fun logException(throwable: Throwable) = error(throwable)

    companion object Default : Logger("App") {
        /** A logger for [tag]. */
        fun tag(tag: String): Logger = Logger(tag)

        /** The default logger itself, as `Logger.output` / `Logger.instance`. */
        val output: Logger get() = this
        val instance: Logger get() = this

        /** How many writers lines go to: 0 once logging is switched off. */
        fun outputCount(): Int = if (LoggerHolder.writer === NoLogWriter) 0 else 1
    }
}

/** Writes nothing; set as [LoggerHolder.writer] to switch logging off. */
object NoLogWriter : LogWriter {
    override fun log(priority: LogLevel, tag: String, message: String, throwable: Throwable?) = Unit
}

/** The type some callers give their [lazyLogger]. */
typealias LogFilter = Logger

/** A [Logger] for [tag], made on first use. */
fun lazyLogger(tag: String): Lazy<Logger> = lazy { Logger(tag) }

fun lazyLogger(owner: Any, tag: String = tagOf(owner)): Lazy<Logger> = lazy { Logger(tag) }

fun messages(tag: String): Lazy<Logger> = lazyLogger(tag)

/** Logs failures that callers only want on record. */
object ErrorLogger {
    fun log(message: String?, throwable: Throwable?) = Logger.error(message, throwable)
}

/** Short app-level messages. */
object AppLog {
    fun log(message: String) = Logger.info(message)
}

/** Hands a [Logger] to Java classes. */
fun interface LoggerProvider {
    fun getLogger(): Logger
}
