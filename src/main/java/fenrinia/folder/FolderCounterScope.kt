/*
 * Fetches counters for several folder tasks in one repository call and gives each counter to every
 * task with that folder id. The repository is taken from Koin only when the method runs.
 */
package fenrinia.folder

import datapoint.CompatibilityMode
import melvezo.FolderRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.UUID

/**
 * Loads the unread counters of chat folders into their counter tasks.
 */
interface FolderCounterScope : KoinComponent {
    suspend fun loadFolderCounters(
        tasks: List<FolderCounterTask>,
        forced: Boolean,
    ) {
        // An empty list returns before the repository is injected or called.
        if (tasks.isEmpty()) return
        val folderRepository by inject<FolderRepository>()
        // Grouping lets several tasks share one folder: each id is requested once, and its counter
        // reaches every task in the group.
        val tasksMap = tasks.groupBy { it.folderId }
        // A null from dataOrNull leaves every task unset, and a counter whose id is not in the map
        // is skipped.
        folderRepository.folderCounters(tasksMap.keys.toList(), forced).dataOrNull()?.forEach { counter ->
            tasksMap[counter.id]?.forEach { it.setData(counter) }
        }
    }
}
