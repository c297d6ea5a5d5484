/*
 * Contract for running unread preview tasks, with Koin injection available.
 */
package app.chat.loading

import loaders.chat.UnreadPreviewTask
import org.koin.core.component.KoinComponent

interface PreviewTaskRunner : KoinComponent {

    suspend fun runPreviewTasks(tasks: List<UnreadPreviewTask>)
}
