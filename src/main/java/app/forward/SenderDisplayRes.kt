package app.forward

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.R

/**
 * Icons of the forward screen: the two sender options (keep the original sender or hide it), the
 * list's error and empty states, and the bottom panel's settings and send buttons.
 */
object AttachSourceKind {
    @DrawableRes val keepSender: Int = R.drawable.ic_forward_keep_sender
    @DrawableRes val hideSender: Int = R.drawable.ic_forward_hide_sender
    @DrawableRes val errorIcon: Int = R.drawable.ic_error
    @DrawableRes val emptyIcon: Int = R.drawable.ic_empty_filtered
    @DrawableRes val SETTINGS_ICON: Int = R.drawable.ic_settings
    @DrawableRes val SEND_ICON: Int = R.drawable.ic_send_enabled
}

/**
 * Titles and subtitles of the two sender options when forwarding.
 */
object PickerFieldKt {
    @StringRes val keepSenderTitle: Int = R.string.forward_keep_sender_title
    @StringRes val keepSenderSubtitle: Int = R.string.forward_keep_sender_subtitle
    @StringRes val hideSenderTitle: Int = R.string.forward_hide_sender_title
    @StringRes val hideSenderSubtitle: Int = R.string.forward_hide_sender_subtitle
}
