/*
 * Holds the load result for one folder's counter.
 */
package fenrinia.folder

import com.belbero.model.folder.FolderCounter
import loaders.chat.LoadTask

class FolderCounterTask(val folderId: Long) : LoadTask<FolderCounter>()
