/*
 * Defines the two folder visibility options, each carrying three Int resource values from
 * PickerFieldKt and Strings as its icon, title and description.
 */
package chat.folder

import app.di7.PickerFieldKt
import app.di7.Strings

enum class ChatFolderVisibility(val iconRes: Int, val titleRes: Int, val descriptionRes: Int) {

    PRIVATE(
        PickerFieldKt.folderPrivateIcon,
        Strings.folderPrivateTitle,
        Strings.folderPrivateDescription
    ),

    PUBLIC(
        PickerFieldKt.folderPublicIcon,
        Strings.folderPublicTitle,
        Strings.folderPublicDescription
    ),
}
