package app.about

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.R

/** Icons of the about screen's rows and of its bottom sheet's row. */
object AboutAppIcons {
    @DrawableRes val support: Int = R.drawable.ic_about_support
    @DrawableRes val friendsChat: Int = R.drawable.ic_about_friends_chat
    @DrawableRes val knowledgeBase: Int = R.drawable.ic_about_knowledge_base
    @DrawableRes val terms: Int = R.drawable.ic_about_terms
    @DrawableRes val privacy: Int = R.drawable.ic_about_privacy
    @DrawableRes val bottomSheetItem: Int = R.drawable.ic_about_send_logs
}

/** Titles of the about screen's rows and of its bottom sheet's row. */
object AboutAppTitles {
    @StringRes val support: Int = R.string.about_app_support
    @StringRes val friendsChat: Int = R.string.about_app_friends_chat
    @StringRes val knowledgeBase: Int = R.string.about_app_knowledge_base
    @StringRes val terms: Int = R.string.about_app_terms
    @StringRes val privacy: Int = R.string.about_app_privacy
    @StringRes val bottomSheetItem: Int = R.string.about_app_send_logs
}
