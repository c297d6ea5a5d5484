/*
 * Builds a folder id to opened state map from the source's current folders and merges it over the
 * incoming map.
 */
package discussions.repository

import chat.folder.FolderWithChats

// Adds the opened state of every known folder to the given map.
internal class LoadInitialCoroutine(

    private val source: ChatsDataSource
) : suspend (Map<Long, Boolean>) -> Map<Long, Boolean> {

    override suspend fun invoke(map: Map<Long, Boolean>): Map<Long, Boolean> {
        val result = map
        // Insertion order follows source.folders; a repeated folder id keeps the last seen state.
        val result2: MutableMap<Long, Boolean> = LinkedHashMap()
        val iterator: Iterator<FolderWithChats> =
            source.folders
                .iterator()
        while (iterator.hasNext()) {
            val folderWithChats: FolderWithChats = iterator.next()
            result2[folderWithChats.folder.id] = folderWithChats.isOpened
        }
        // Entries from the folders win on shared keys: {1=false, 2=true} plus {1=true} gives
        // {1=true, 2=true}.
        return result + result2
    }

}
