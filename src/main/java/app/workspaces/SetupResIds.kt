package app.workspaces

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import app.R

/** Layouts of the set-up pages (workspace page) and of the company size picker. */
object Layouts {
    @LayoutRes val workspaceSetup: Int = R.layout.screen_workspace_setup
    @LayoutRes val fragment_company_size: Int = R.layout.fragment_company_size
}

/** Views of the company size picker. */
object ViewIds {
    @IdRes val toolbar: Int = R.id.toolbar
    @IdRes val recycler_view: Int = R.id.recycler_view
    @IdRes val confirm_button: Int = R.id.confirm_button
}

/** Views of the workspace set-up page. */
object AttachTaskResult {
    @IdRes val uploadButton: Int = R.id.upload_button
    @IdRes val imagePicker: Int = R.id.avatar
    @IdRes val imageVisibility: Int = R.id.upload_icon
    @IdRes val textField: Int = R.id.name
    @IdRes val pickerField: Int = R.id.company_size
    @IdRes val companyField: Int = R.id.continue_button
}

/** The end icons' tint on the workspace set-up page. */
object Colors {
    @ColorRes val iconTint: Int = R.color.setup_field_icon
}

/** End icons of the workspace set-up page's fields: clear the name, open the size picker. */
object Icons {
    @DrawableRes val clearIcon: Int = R.drawable.ic_clear
    @DrawableRes val pickerIcon: Int = R.drawable.ic_form_field_dropdown
}

/** Layout of the own-profile set-up page. */
object WorkspaceLayouts {
    @LayoutRes val UserSetup: Int = R.layout.screen_user_setup
}

/** Views of the own-profile set-up page. */
object WorkspaceIds {
    @IdRes val SubmitAction: Int = R.id.upload_button
    @IdRes val InviteLink: Int = R.id.avatar
    @IdRes val EmailField: Int = R.id.first_name
    @IdRes val NameField: Int = R.id.last_name
    @IdRes val Content: Int = R.id.continue_button
}

/** The clear icon of the own-profile set-up page's fields. */
object WorkspaceDrawables {
    @DrawableRes val Cross: Int = R.drawable.ic_clear
}

/** The end icons' tint on the own-profile set-up page. */
object WorkspaceColors {
    @ColorRes val IconBlack: Int = R.color.setup_field_icon
}
