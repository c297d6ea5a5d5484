/*
 * Lets a Koin component load user tasks through the Koin-level loader, passing loadFallback before
 * loadOnline because that is the loader's parameter order.
 */
package app.chat.loading

import loaders.chat.UserTask
import org.koin.core.component.KoinComponent

interface UserTaskLoader : KoinComponent {
    suspend fun loadUserTasks(
        tasks: List<UserTask>,
        loadOnline: Boolean = false,
        loadFallback: Boolean = true
    ) {
        getKoin().loadUserTasks(tasks, loadFallback, loadOnline)
    }
}
