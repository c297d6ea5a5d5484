/*
 * Koin-aware contract for objects that run draft tasks as suspending calls.
 */
package app.draft.task

import org.koin.core.component.KoinComponent

interface DraftTaskHost : KoinComponent {

    suspend fun runTask(task: DraftTask)
}
