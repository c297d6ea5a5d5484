/*
 * Keys identifying each row kind the notification settings builder emits.
 */
package app.notifications.settings

enum class SettingsSection {

    MESSAGES,
    MESSAGES_OPTIONS,

    THREADS,
    THREADS_OPTIONS,

    REACTIONS,
    TASKS,
    VIDEOCALLS,

    SYSTEM,

    DAYS,
    TIME,
    START,
    END
}
