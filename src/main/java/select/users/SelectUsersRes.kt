package select.users

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Texts of the user picker: the chips row's search hint and the invite-by-email row (takes the
 * email).
 */
object SelectUsersStrings {
    @StringRes val chips: Int = R.string.select_users_search_hint
    @StringRes val email_button_label: Int = R.string.select_users_invite_email
}

/**
 * Icons of the user picker: the invite-by-email row's icon.
 */
object SelectUsersIcons {
    @DrawableRes val users: Int = R.drawable.ic_users
}
