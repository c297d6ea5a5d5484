package app.forward

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.R

/**
 * Icons of the two sender options when forwarding: keep the original sender or hide it.
 */
object AttachSourceKind {
    @DrawableRes val keepSender: Int = R.drawable.ic_forward_keep_sender
    @DrawableRes val hideSender: Int = R.drawable.ic_forward_hide_sender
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
