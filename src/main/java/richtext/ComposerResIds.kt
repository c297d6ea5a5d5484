/*
 * Collects the message composer's resource ids in one place: drawables for its buttons and
 * formatting toolbar, two colors, two layouts, one plural, the strings of its link and too-long
 * dialogs, and view ids. Each value is a plain Int read from the generated R class, and none
 * carries a resource-type annotation, so callers must hand each id to the lookup that matches its
 * kind.
 */
package richtext

import app.R

/** Icons of the message composer's buttons and formatting toolbar. */
object AttachTask {
    val attachIcon: Int = R.drawable.ic_composer_attach
    val boldIcon: Int = R.drawable.ic_composer_bold
    val bulletListIcon: Int = R.drawable.ic_composer_bullet_list
    /**
     * A background drawable, not an icon, although it is listed among the icons.
     */
    val buttonBackground: Int = R.drawable.composer_button_background
    val closeFormattingIcon: Int = R.drawable.ic_composer_close_formatting
    val codeBlockIcon: Int = R.drawable.ic_composer_code_block
    val decreaseListIcon: Int = R.drawable.ic_composer_decrease_list
    val editLinkIcon: Int = R.drawable.ic_composer_edit_link
    val editingDisabledIcon: Int = R.drawable.ic_composer_editing_disabled
    val editingIcon: Int = R.drawable.ic_composer_editing
    val formatIcon: Int = R.drawable.ic_composer_format
    val increaseListIcon: Int = R.drawable.ic_composer_increase_list
    val inlineCodeIcon: Int = R.drawable.ic_composer_inline_code
    val italicIcon: Int = R.drawable.ic_composer_italic
    val linkIcon: Int = R.drawable.ic_composer_link
    val mentionTriggerIcon: Int = R.drawable.ic_composer_mention
    val numberedListIcon: Int = R.drawable.ic_composer_numbered_list
    val quoteIcon: Int = R.drawable.ic_composer_quote
    val removeFormattingIcon: Int = R.drawable.ic_composer_remove_formatting
    val removeLinkIcon: Int = R.drawable.ic_composer_remove_link
    val sendDisabledIcon: Int = R.drawable.ic_composer_send_disabled
    val sendIcon: Int = R.drawable.ic_composer_send
    val strikeThroughIcon: Int = R.drawable.ic_composer_strike_through
    val underlineIcon: Int = R.drawable.ic_composer_underline
}

object ColorRes {
    /**
     * Color resource ids, not ARGB values; they must be resolved through a context before drawing.
     */
    val circleColor: Int = R.color.composer_circle
    val circleIconColor: Int = R.color.composer_circle_icon
}

object LayoutRes {
    /**
     * Layout ids used for inflation; the ids in ViewIdRes are looked up inside the inflated views.
     */
    val richMessageInput: Int = R.layout.view_rich_message_input
    val linkDialog: Int = R.layout.dialog_composer_link
}

object PluralsRes {
    /**
     * A plurals id, so the count passed when the string is loaded picks the quantity form.
     */
    val characters: Int = R.plurals.composer_characters
}

/** Texts of the composer: the too-long message dialog and the link dialog and actions. */
object ProcessingOptions {
    val editLink: Int = R.string.composer_edit_link
    val linkDialogCancel: Int = R.string.composer_link_cancel
    /**
     * There are two confirm labels, one for adding a link and one for saving an edited link, while
     * the title and cancel texts are shared by both.
     */
    val linkDialogConfirmAdd: Int = R.string.composer_link_add
    val linkDialogConfirmEdit: Int = R.string.composer_link_save
    val linkDialogTitle: Int = R.string.composer_link_title
    /**
     * The too-long dialog has a title, a text and one confirm label, with no cancel string.
     */
    val messageTooLongConfirm: Int = R.string.composer_too_long_ok
    val messageTooLongText: Int = R.string.composer_too_long_text
    val messageTooLongTitle: Int = R.string.composer_too_long_title
    val removeLink: Int = R.string.composer_remove_link
}

/** View ids of the composer's layout and its link dialog. */
object ViewIdRes {
    val attachButton: Int = R.id.composer_attach
    val boldButton: Int = R.id.composer_bold
    val bulletListButton: Int = R.id.composer_bullet_list
    val closeFormattingButton: Int = R.id.composer_close_formatting
    val codeBlockButton: Int = R.id.composer_code_block
    val decreaseListButton: Int = R.id.composer_decrease_list
    val formatButton: Int = R.id.composer_format
    val increaseListButton: Int = R.id.composer_increase_list
    val inlineCodeButton: Int = R.id.composer_inline_code
    val italicButton: Int = R.id.composer_italic
    val linkAliasInput: Int = R.id.composer_link_alias
    val linkButton: Int = R.id.composer_link
    val linkUrlInput: Int = R.id.composer_link_url
    val mainToolbar: Int = R.id.composer_main_toolbar
    val mentionTriggerButton: Int = R.id.composer_mention
    val messageEditText: Int = R.id.composer_edit_text
    val messageLengthCounter: Int = R.id.composer_length_counter
    val numberedListButton: Int = R.id.composer_numbered_list
    val quoteButton: Int = R.id.composer_quote
    val removeFormattingButton: Int = R.id.composer_remove_formatting
    val secondaryToolbar: Int = R.id.composer_secondary_toolbar
    /**
     * The secondary toolbar and its scroll container have separate ids.
     */
    val secondaryToolbarScroll: Int = R.id.composer_secondary_toolbar_scroll
    val sendButton: Int = R.id.composer_send
    val strikeThroughButton: Int = R.id.composer_strike_through
    val underlineButton: Int = R.id.composer_underline
}
