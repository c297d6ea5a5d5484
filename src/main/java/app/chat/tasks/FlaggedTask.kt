/*
 * Declares a decorated list entry that pairs a MessageTask with integer bit flags.
 */
package app.chat.tasks

import app.listcontroller.Decorated
import app.message.task.MessageTask

interface FlaggedTask : Decorated {
    val task: MessageTask
    val flags: Int

    fun withFlags(newFlags: Int): FlaggedTask
}
