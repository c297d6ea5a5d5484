package logging

/**
 * Priority of a log line, lowest first; compared against the level a [LogConfig] lets through.
 */
enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    ASSERT,
}

/** The name the API client's logging calls [LogLevel] by. */
typealias LogSeverity = LogLevel
