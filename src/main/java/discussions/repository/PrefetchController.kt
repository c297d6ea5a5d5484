/*
 * Decides when to load more chats for a folder in a list made of consecutive folders, by mapping
 * the visible range onto the folder holding each edge. When the lowest or highest visible position
 * is within the threshold of the end of an opened, not-full folder, loadEnd is called with that
 * folder's id and the state stays locked. findFolderId returns -1 whenever nothing should load.
 */
package discussions.repository

import app.listcontroller.LoadStateMachine
import app.listcontroller.LockState
import chat.folder.FolderWithChats

class PrefetchController(
    private val threshold: Int,
    private val loadEnd: (folderId: Long) -> Unit,
    private val getItems: () -> List<FolderWithChats>,
) : LoadStateMachine() {

    /**
     * Returns the last folder whose start offset is at or before index. For example, offsets [0,
     * 5, 12] and index 7 give 1, and a negative index gives -1.
     */
    private fun List<Int>.findPageIndex(index: Int): Int = indexOfLast { it <= index }

    private fun findFolderId(state: LockState, threshold: Int, lowest: Int, highest: Int, itemCount: Int): Long {
        if (state != LockState.UNLOCKED) return -1
        if (highest < 0 && lowest < 0) return -1
        if (itemCount < 0) return -1
        if (!hasEnoughItems(itemCount)) return -1
        val items = getItems()
        // Start offset of every folder within the flattened list
        val indexes = items.dropLast(1).runningFold(0) { offset, folder -> offset + folder.itemCount }
        val foldersWithChats = items

        val lowestPage = indexes.findPageIndex(lowest)
        // Position inside the folder. For example, lowest 7 with offsets [0, 5, 12] is 2 items
        // into folder 1.
        val lowestPageIndex = lowest - indexes.getOrElse(lowestPage) { 0 }
        if (lowestPage >= 0 && foldersWithChats[lowestPage].isFolderWithinThreshold(threshold, lowestPageIndex)) {
            return foldersWithChats[lowestPage].folder.id
        }

        val highestPage = indexes.findPageIndex(highest)
        val highestPageIndex = highest - indexes[highestPage]
        if (foldersWithChats[highestPage].isFolderWithinThreshold(threshold, highestPageIndex)) {
            return foldersWithChats[highestPage].folder.id
        }
        return -1
    }

    private fun FolderWithChats.isFolderWithinThreshold(
        threshold: Int,
        index: Int
    ): Boolean = (this.itemCount - index) <= threshold && this.isOpened && !this.isFull

    override fun allowTransition(newState: LockState): Boolean {
        val folderId = findFolderId(newState, threshold, lowest, highest, itemCount)
        if (folderId != -1L) {
            loadEnd(folderId)
            // The transition is refused because a load for that folder has just been started.
            return false
        }
        return true
    }

    override fun onRangeChanged(lowest: Int, highest: Int, itemCount: Int) {
        val folderId = findFolderId(getState(), threshold, lowest, highest, itemCount)
        // The state is locked before loadEnd runs. The early return skips anything after this
        // point.
        if (folderId != -1L) updateState(LockState.LOCKED, forced = true).run {
            loadEnd(folderId)
            return
        }
    }
}
