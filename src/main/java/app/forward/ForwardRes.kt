package app.forward

import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import app.R

/**
 * Texts of the forward screen's bottom panel: the comment field's hint and the label of the chosen
 * sender option.
 */
object ForwardRes {
    @StringRes val FIELD_HINT: Int = R.string.forward_comment_hint
    @StringRes val SETTINGSMODE_LABEL: Int = R.string.forward_with_sender
    @StringRes val SETTINGSMODE_LABEL_SIMPLIFIED: Int = R.string.forward_without_sender
}

/**
 * The text appearance of the forward screen's comment field.
 */
object ForwardAccessibility {
    @StyleRes val COMMENT_INPUT: Int = R.style.ForwardCommentTextAppearance
}
