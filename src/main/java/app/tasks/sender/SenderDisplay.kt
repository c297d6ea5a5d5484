/*
 * Lists the two sender display choices: keep the sender or hide it.
 */
package app.tasks.sender

enum class SenderDisplay {
    KEEP_SENDER,
    HIDE_SENDER,
}
