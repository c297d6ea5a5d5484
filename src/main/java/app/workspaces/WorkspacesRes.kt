package app.workspaces

import androidx.annotation.StringRes
import app.R

/** Texts of the workspaces list (WorkspacesDataSource): its title, section header and buttons. */
object WorkspacesRes {
    @StringRes val TOOLBAR_TITLE: Int = R.string.workspaces_title
    @StringRes val HEADER_TITLE: Int = R.string.workspaces_accounts_header
    @StringRes val ADD_NEW_ICON: Int = R.string.workspaces_add_account
    @StringRes val LOGOUT_TITLE_SINGLE: Int = R.string.workspaces_logout
    @StringRes val LOGOUT_TITLE_MULTIPLE: Int = R.string.workspaces_logout_all
}
