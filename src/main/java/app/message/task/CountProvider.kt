/*
 * Supplies a count either as a single draft task whose count is always one, or as any given
 * number.
 */
package app.message.task

import app.draft.task.DraftTask

sealed interface CountProvider {

    val count: Int

    class SingleCount(draftId: Long) : DraftTask(draftId), CountProvider {

        override val count: Int = 1
    }

    data class Multiple(override val count: Int) : CountProvider
}
