/*
 * Models list rows as either a folder entry wrapping a ChatFolder or one of two singleton buttons,
 * with equality decided by kind and, for folder entries, by the wrapped folder.
 */
package chat.folder

import app.phone.hashCodeOf
import com.belbero.model.folder.ChatFolder

sealed class FolderListItem {

    class FolderItem2(val folder: ChatFolder) : FolderListItem()

    object ShowMoreButton : FolderListItem()

    object ShowLessButton : FolderListItem()

    override fun equals(other: Any?): Boolean = when {
        other is ShowMoreButton && this is ShowMoreButton -> true
        other is ShowLessButton && this is ShowLessButton -> true
        other is FolderItem2 && this is FolderItem2 &&
                other.folder == this.folder -> true

        else -> false
    }

    /**
     * Singletons hash by class alone and folder entries by class plus folder, so items that
     * compare equal also hash alike.
     */
    override fun hashCode(): Int = when (this) {

        is ShowMoreButton, is ShowLessButton -> {
            javaClass.hashCode()
        }

        is FolderItem2 -> {
            hashCodeOf(javaClass, folder)
        }
    }
}
