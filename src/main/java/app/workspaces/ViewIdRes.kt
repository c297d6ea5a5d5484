package app.workspaces

import androidx.annotation.StringRes
import app.R

/**
 * Texts of the workspace screens: company size choices, the workspace picker's title and a failed
 * request, and the workspace set-up page's button.
 */
object ViewIdRes {
    @StringRes val companySizeUnspecified: Int = R.string.company_size_unspecified
    @StringRes val companySizeMicro: Int = R.string.company_size_micro
    @StringRes val companySizeSmall: Int = R.string.company_size_small
    @StringRes val companySizeNormal: Int = R.string.company_size_normal
    @StringRes val companySizeLarge: Int = R.string.company_size_large
    @StringRes val company_size_title: Int = R.string.company_size_title
    @StringRes val dialogTitle: Int = R.string.workspace_select_title
    @StringRes val failure: Int = R.string.login_unknown_error
    @StringRes val labelWithoutCompany: Int = R.string.setup_create_workspace
    @StringRes val labelWithCompany: Int = R.string.setup_save_workspace
}
