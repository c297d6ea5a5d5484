/*
 * Lists the retention durations that a RetentionConfig can be given.
 */
package app.network.inspector

enum class RetentionPeriod {
    /**
     * 1 hour
     */
    ONE_HOUR,

    /**
     * 1 day
     */
    ONE_DAY,

    /**
     * 1 week
     */
    ONE_WEEK,

    /**
     * Forever
     */
    FOREVER
}
