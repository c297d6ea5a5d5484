/*
 * Returns the position of a user in the scope's items, or -1 when it is absent.
 */
package select.users

import com.belbero.model.user.select.SelectableUser
import app.listcontroller.ItemsDataSource

/**
 * Matching uses equals on SelectableUser, so the first equal entry's index is returned.
 */
internal fun ItemsDataSource.Scope<SelectableUser, List<SelectableUser>>.itemIndex(user: SelectableUser): Int {
    return items.indexOf(user)
}
