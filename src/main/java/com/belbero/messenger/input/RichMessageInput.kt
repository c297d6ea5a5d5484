/*
 * Builds a chat message composer as a vertical LinearLayout that inflates its own layout, styles
 * its buttons with layered state drawables, and wires every formatting button to the embedded
 * RichEditText. Selection and markup callbacks from the edit text keep the buttons' selected state
 * in sync and slide between the main toolbar and the secondary formatting toolbar. A TextWatcher
 * built in createSendStateWatcher tracks length and blankness against a 16000-character limit and
 * combines that with an external can-send flag to enable the send button. Link editing goes
 * through a bottom sheet and a dialog, and the ChatActions callbacks are forwarded to the edit
 * text.
 */
package com.belbero.messenger.input

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.OvalShape
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import ui.bottomsheet.actions.SheetSection
import ui.bottomsheet.BottomSheetActions
import com.belbero.model.chat.Chat
import com.belbero.model.message.MarkupEntry
import com.belbero.model.message.MarkupStyle
import com.belbero.model.message.SpecialMention
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import com.belbero.ui.views.input.InputFieldView
import config.ConfigDrawables
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.phone.dpToPxInt
import ui.view.resolveColor
import app.phone.tintedDrawable
import app.richtext.AliasTarget
import richtext.AttachTask
import app.richtext.ChatActions
import richtext.ColorRes
import app.richtext.EmptyTarget
import richtext.LayoutRes
import app.richtext.Target
import app.richtext.MarkupStyleAction
import richtext.PluralsRes
import richtext.ProcessingOptions
import app.richtext.UrlTarget
import richtext.ViewIdRes

/**
 * Each ChatActions method is passed straight to editText, so this view can be handed to code that
 * expects ChatActions.
 */
class RichMessageInput @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr), ChatActions {

    /**
     * Public so callers can reach the edit text directly; it is assigned from the inflated layout
     * in init.
     */
    val editText: RichEditText

    private val attachButton: View
    private val sendButton: View
    private val mainToolbar: View
    private val secondaryToolbar: View

    /**
     * Selects which send icon updateSendIcon builds; it changes only through setEditing and starts
     * false, which matches the idle icon set in init.
     */
    private var editing: Boolean = false

    /**
     * Compared against the Editable's length, which counts UTF-16 chars, both in the send-state
     * watcher and in the over-limit dialog.
     */
    private val maxLength = 16000

    /**
     * Serves two roles: it is registered on editText as a TextWatcher and it receives
     * setSendEnabled calls, so both inputs feed one updateState.
     */
    private val sendStateWatcher: SendStateWatcher

    /**
     * Starts as a no-op; it is invoked from the edit text's markup-changed callback in init, not
     * from the send button.
     */
    private var sendListener: (String, List<MarkupEntry>) -> Unit = { _, _ -> }

    init {
        orientation = VERTICAL

        // Inflating with this as root attaches the children here, which is why the requireViewById
        // calls below can find them.
        View.inflate(context, LayoutRes.richMessageInput, this)

        editText = requireViewById(ViewIdRes.messageEditText)
        attachButton = requireViewById(ViewIdRes.attachButton)
        sendButton = requireViewById(ViewIdRes.sendButton)
        mainToolbar = requireViewById(ViewIdRes.mainToolbar)
        secondaryToolbar = requireViewById(ViewIdRes.secondaryToolbar)

        val secondaryToolbarScrollView: View = requireViewById(ViewIdRes.secondaryToolbarScroll)
        val closeFormattingButton: View = requireViewById(ViewIdRes.closeFormattingButton)
        val sendMessageTriggerButton: View = requireViewById(ViewIdRes.mentionTriggerButton)
        val formatButton: View = requireViewById(ViewIdRes.formatButton)
        val messageLengthCounter: TextView = requireViewById(ViewIdRes.messageLengthCounter)

        val boldButton: View = requireViewById(ViewIdRes.boldButton)
        // Every style button follows the same pattern: a ripple and selectable-icon background, a
        // click handled by MarkupStyleAction with this view, and a long click that calls
        // extendStyle and returns true so no click follows.
        boldButton.background = createIconDrawable(AttachTask.boldIcon)
        boldButton.setOnClickListener(MarkupStyleAction(this, MarkupStyle.BOLD))
        boldButton.setOnLongClickListener {
            editText.extendStyle(MarkupStyle.BOLD)
            true
        }

        val italicButton: View = requireViewById(ViewIdRes.italicButton)
        italicButton.background = createIconDrawable(AttachTask.italicIcon)
        italicButton.setOnClickListener(MarkupStyleAction(this, MarkupStyle.ITALIC))
        italicButton.setOnLongClickListener {
            editText.extendStyle(MarkupStyle.ITALIC)
            true
        }

        val strikeThroughButton: View = requireViewById(ViewIdRes.strikeThroughButton)
        strikeThroughButton.background = createIconDrawable(AttachTask.strikeThroughIcon)
        strikeThroughButton.setOnClickListener(MarkupStyleAction(this, MarkupStyle.STRIKE_THROUGH))
        strikeThroughButton.setOnLongClickListener {
            editText.extendStyle(MarkupStyle.STRIKE_THROUGH)
            true
        }

        val underlineButton: View = requireViewById(ViewIdRes.underlineButton)
        underlineButton.background = createIconDrawable(AttachTask.underlineIcon)
        underlineButton.setOnClickListener(MarkupStyleAction(this, MarkupStyle.UNDERLINE))
        underlineButton.setOnLongClickListener {
            editText.extendStyle(MarkupStyle.UNDERLINE)
            true
        }

        val linkButton: View = requireViewById(ViewIdRes.linkButton)
        linkButton.background = createIconDrawable(AttachTask.linkIcon)
        // A click opens showLinkOptions, which decides by the selected link whether to toggle the
        // style, show a sheet, or open the dialog.
        linkButton.setOnClickListener { view ->
            showLinkOptions(view.context)
        }
        linkButton.setOnLongClickListener {
            editText.extendStyle(MarkupStyle.LINK)
            true
        }

        val numberedListButton: View = requireViewById(ViewIdRes.numberedListButton)
        numberedListButton.background = createIconDrawable(AttachTask.numberedListIcon)
        numberedListButton.setOnClickListener(MarkupStyleAction(this, MarkupStyle.NUMBERED_LIST))
        numberedListButton.setOnLongClickListener {
            editText.extendStyle(MarkupStyle.NUMBERED_LIST)
            true
        }

        val bulletListButton: View = requireViewById(ViewIdRes.bulletListButton)
        bulletListButton.background = createIconDrawable(AttachTask.bulletListIcon)
        bulletListButton.setOnClickListener(MarkupStyleAction(this, MarkupStyle.BULLET_LIST))
        bulletListButton.setOnLongClickListener {
            editText.extendStyle(MarkupStyle.BULLET_LIST)
            true
        }

        val quoteButton: View = requireViewById(ViewIdRes.quoteButton)
        quoteButton.background = createIconDrawable(AttachTask.quoteIcon)
        quoteButton.setOnClickListener(MarkupStyleAction(this, MarkupStyle.QUOTE))
        quoteButton.setOnLongClickListener {
            editText.extendStyle(MarkupStyle.QUOTE)
            true
        }

        // The view held in spoilerButton is the inline-code button and applies INLINE_CODE; the
        // selection callback below uses the same variable.
        val spoilerButton: View = requireViewById(ViewIdRes.inlineCodeButton)
        spoilerButton.background = createIconDrawable(AttachTask.inlineCodeIcon)
        spoilerButton.setOnClickListener(MarkupStyleAction(this, MarkupStyle.INLINE_CODE))
        spoilerButton.setOnLongClickListener {
            editText.extendStyle(MarkupStyle.INLINE_CODE)
            true
        }

        val codeButton: View = requireViewById(ViewIdRes.codeBlockButton)
        codeButton.background = createIconDrawable(AttachTask.codeBlockIcon)
        codeButton.setOnClickListener(MarkupStyleAction(this, MarkupStyle.CODE_BLOCK))
        codeButton.setOnLongClickListener {
            editText.extendStyle(MarkupStyle.CODE_BLOCK)
            true
        }

        // The two list-level buttons are kept in vals because the selection callback shows them
        // only inside a list; the remove-formatting button needs no reference.
        val decreaseListButton: View = bindToolbarButton(ViewIdRes.decreaseListButton, AttachTask.decreaseListIcon) {
            editText.decreaseListLevel()
        }

        val increaseListButton: View = bindToolbarButton(ViewIdRes.increaseListButton, AttachTask.increaseListIcon) {
            editText.increaseListLevel()
        }

        bindToolbarButton(ViewIdRes.removeFormattingButton, AttachTask.removeFormattingIcon) {
            editText.removeFormatting()
        }

        closeFormattingButton.background = createSendBackground()
        attachButton.background = createLayeredIcon(AttachTask.attachIcon)
        sendMessageTriggerButton.background = createLayeredIcon(AttachTask.mentionTriggerIcon)
        formatButton.background = createLayeredIcon(AttachTask.formatIcon)

        // The send button starts with the idle icon because editing starts false; setEditing
        // replaces it later.
        sendButton.background = createIdleIcon()

        // A non-empty selection that is not inline switches to the formatting toolbar; for example
        // start 3 and endInclusive 7 switches, while a caret at 5 to 5 does not.
        editText.setOnSelectionStylesCallback { selection, inline, styles ->
            if (selection.endInclusive > selection.start && !inline) {
                showSecondaryToolbar()
            }

            // isSelected drives the state_selected entry of each button's StateListDrawable, so
            // the circle appears behind every style active at the selection.
            boldButton.isSelected = styles.contains(MarkupStyle.BOLD)
            italicButton.isSelected = styles.contains(MarkupStyle.ITALIC)
            strikeThroughButton.isSelected = styles.contains(MarkupStyle.STRIKE_THROUGH)
            underlineButton.isSelected = styles.contains(MarkupStyle.UNDERLINE)
            quoteButton.isSelected = styles.contains(MarkupStyle.QUOTE)
            spoilerButton.isSelected = styles.contains(MarkupStyle.INLINE_CODE)
            codeButton.isSelected = styles.contains(MarkupStyle.CODE_BLOCK)
            linkButton.isSelected = styles.contains(MarkupStyle.LINK)

            val orderedListLevel = styles.contains(MarkupStyle.NUMBERED_LIST)
            val unorderedListLevel = styles.contains(MarkupStyle.BULLET_LIST)

            numberedListButton.isSelected = orderedListLevel
            bulletListButton.isSelected = unorderedListLevel

            // Level buttons are GONE unless the selection has a numbered or bullet list style, so
            // they take no toolbar space otherwise.
            decreaseListButton.visibility = if (orderedListLevel || unorderedListLevel) VISIBLE else GONE
            increaseListButton.visibility = if (orderedListLevel || unorderedListLevel) VISIBLE else GONE
        }

        // Clearing the text returns to the main toolbar; every markup change, empty or not, is
        // then passed to sendListener.
        editText.setOnMarkupChangedCallback { text, markup ->
            if (text.isEmpty()) {
                showMainToolbar()
            }

            sendListener.invoke(text, markup)
        }

        editText.setOnLinkActionCallback {
            showMainToolbar()
        }

        // Created after sendButton is assigned because the watcher captures it and sets its
        // enabled state on each update.
        sendStateWatcher = createSendStateWatcher(messageLengthCounter, sendButton)
        editText.addTextChangedListener(sendStateWatcher)

        sendMessageTriggerButton.setOnClickListener {
            editText.insertMentionSymbol()
        }

        // With 16025 chars, lengthExceeded is 25, used both as the format argument and as the
        // plural quantity; at or under the limit the click does nothing.
        messageLengthCounter.setOnClickListener { view ->
            val lengthExceeded = editText.length() - maxLength

            if (lengthExceeded > 0) {
                MaterialAlertDialogBuilder(view.context)
                    .setTitle(ProcessingOptions.messageTooLongTitle)
                    .setMessage(
                        context.getString(
                            ProcessingOptions.messageTooLongText,
                            lengthExceeded,
                            view.context.resources.getQuantityString(
                                PluralsRes.characters,
                                lengthExceeded,
                                lengthExceeded,
                            ),
                        )
                    )
                    .setPositiveButton(ProcessingOptions.messageTooLongConfirm, null)
                    .show()
            }
        }

        formatButton.setOnClickListener {
            // Resets the formatting toolbar's scroll so its first buttons are visible each time it
            // opens.
            secondaryToolbarScrollView.scrollTo(0, 0)
            showSecondaryToolbar()
        }

        closeFormattingButton.setOnClickListener {
            showMainToolbar()
        }
    }

    /**
     * Uses the parent's height when the view has not been measured yet (height 0), slides the view
     * down by that height while fading to 0.5 alpha, and sets GONE only when the animation ends.
     */
    private fun animateOut(view: View) {
        val h = view.height.takeIf { it > 0 } ?: view.parent.let { it as View }.height
        view.animate()
            .translationY(h.toFloat())
            .alpha(0.5f)
            .setDuration(300L)
            .withEndAction { view.visibility = GONE }
    }

    /**
     * Offset and alpha are applied before VISIBLE so the view first appears below its place and
     * then slides up to 0 while fading to full alpha.
     */
    private fun animateIn(view: View) {
        val h = view.height.takeIf { it > 0 } ?: view.parent.let { it as View }.height
        view.translationY = h.toFloat()
        view.alpha = 0.5f
        view.visibility = VISIBLE
        view.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(300L)
    }

    /**
     * Three layers share the bounds: the ripple fills them, the circle is inset 8dp and the close
     * icon 12dp; on a 48dp view the circle is 32dp across and the icon 24dp.
     */
    private fun createSendBackground(): Drawable {
        val p = 8.dpToPxInt(resources)
        val p2 = 12.dpToPxInt(resources)
        val ripple = ConfigDrawables.resolve(context, AttachTask.buttonBackground)
        val circle = ShapeDrawable(OvalShape()).apply {
            paint.color = resolveColor(ColorRes.circleColor, context)
        }
        val icon = AttachTask.closeFormattingIcon.tintedDrawable(context, tintColorRes = ColorRes.circleIconColor)

        val layers = LayerDrawable(arrayOf(ripple, circle, icon))
        layers.setLayerInset(1, p, p, p, p)
        layers.setLayerInset(2, p2, p2, p2, p2)
        return layers
    }

    /**
     * Builds a button background layered over the ripple; StateListDrawable takes the first
     * matching entry, so disabled states come first, then selected, then the empty default that
     * matches any state. A resource id of 0 leaves that state out, and an inset of 0 adds no
     * InsetDrawable.
     */
    private fun createStateListIcon(
        @DrawableRes normalRes: Int,
        @DrawableRes selectedRes: Int,
        @DrawableRes disabledRes: Int,
        normalInsetDp: Int = 0,
        selectedInsetDp: Int = 0,
        disabledInsetDp: Int = 0,
    ): Drawable {
        val base = AttachTask.buttonBackground.tintedDrawable(context)
        val states = StateListDrawable()

        if (disabledRes > 0) {
            val disabledG = disabledRes.tintedDrawable(context).let { if (disabledInsetDp != 0) InsetDrawable(it, disabledInsetDp.dpToPxInt(resources)) else it }
            // The disabled and selected entry precedes the selected one, so a disabled button
            // shows the disabled icon even while selected.
            states.addState(intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_selected), disabledG)
            val disabledNo = disabledRes.tintedDrawable(context).let { if (disabledInsetDp != 0) InsetDrawable(it, disabledInsetDp.dpToPxInt(resources)) else it }
            states.addState(intArrayOf(-android.R.attr.state_enabled), disabledNo)
        }

        if (selectedRes > 0) {
            val selectedWithInset = selectedRes.tintedDrawable(context).let { if (selectedInsetDp != 0) InsetDrawable(it, selectedInsetDp.dpToPxInt(resources)) else it }
            states.addState(intArrayOf(android.R.attr.state_selected), selectedWithInset)
        }

        val normalWithInset = normalRes.tintedDrawable(context).let { if (normalInsetDp != 0) InsetDrawable(it, normalInsetDp.dpToPxInt(resources)) else it }
        states.addState(intArrayOf(), normalWithInset)

        // The 100ms fades soften the change between enabled, disabled and selected icons.
        states.setEnterFadeDuration(100)
        states.setExitFadeDuration(100)

        return LayerDrawable(arrayOf(base, states))
    }

    /**
     * Passing 0 for the selected resource leaves out the selected entry, so only the enabled and
     * disabled icons apply.
     */
    private fun createEditingIcon(): Drawable =
        createStateListIcon(AttachTask.editingIcon, 0, AttachTask.editingDisabledIcon)

    /**
     * Returns null when the drawable cannot be loaded, which leaves the target view without a
     * background.
     */
    private fun createLayeredIcon(@DrawableRes resId: Int): Drawable? {
        val icon = context.getDrawable(resId) ?: return null
        return addIconBackground(icon)
    }

    private fun addIconBackground(icon: Drawable): Drawable {
        // When the ripple resolves to null the icon is returned without a background layer.
        val ripple = ConfigDrawables.resolve(context, AttachTask.buttonBackground) ?: return icon
        return LayerDrawable(arrayOf(ripple, icon))
    }

    /**
     * The same send icon is used for normal and selected, so only the disabled state changes its
     * look.
     */
    private fun createIdleIcon(): Drawable {
        val idle = AttachTask.sendIcon
        return createStateListIcon(idle, idle, AttachTask.sendDisabledIcon)
    }

    /**
     * In the selected state the circle sits 8dp in from the edges while the icon keeps the same
     * 1dp inset as the default state, so selecting adds the circle without moving the icon.
     */
    private fun createSelectableIcon(@DrawableRes resId: Int): Drawable {
        val strokePx = 1.dpToPxInt(resources)
        val padPx = 8.dpToPxInt(resources)

        val result = StateListDrawable()

        val selectedCircle = ShapeDrawable(OvalShape()).apply {
            paint.color = resolveColor(ColorRes.circleColor, context)
        }

        val selectedIcon = ConfigDrawables.resolve(context, resId)
        val layerDrawable = LayerDrawable(arrayOf(selectedCircle, selectedIcon))
        layerDrawable.setLayerInset(0, padPx, padPx, padPx, padPx)
        layerDrawable.setLayerInset(1, strokePx, strokePx, strokePx, strokePx)
        result.addState(intArrayOf(android.R.attr.state_selected), layerDrawable)

        val defaultIcon = ConfigDrawables.resolve(context, resId)
        result.addState(intArrayOf(), InsetDrawable(defaultIcon, strokePx))
        // The 300ms fades animate the circle in and out as the selection callback changes
        // isSelected.
        result.setEnterFadeDuration(300)
        result.setExitFadeDuration(300)
        return result
    }

    /**
     * Places the ripple under the selectable icon, so a press shows the ripple in either state.
     */
    private fun createIconDrawable(resId: Int): Drawable =
        addIconBackground(createSelectableIcon(resId))

    /**
     * Does nothing once the formatting toolbar is GONE, so repeated calls after the switch do not
     * replay the animation.
     */
    private fun showMainToolbar() {
        if (secondaryToolbar.visibility == GONE) return
        animateOut(secondaryToolbar)
        animateIn(mainToolbar)
    }

    /**
     * Mirrors showMainToolbar, skipping the switch once the main toolbar is GONE.
     */
    private fun showSecondaryToolbar() {
        if (mainToolbar.visibility == GONE) return
        animateOut(mainToolbar)
        animateIn(secondaryToolbar)
    }

    /**
     * Returns the view so callers can keep a reference, as init does for the list-level buttons.
     */
    private fun bindToolbarButton(@IdRes id: Int, @DrawableRes icon: Int, onClick: (View) -> Unit): View =
        requireViewById<View>(id).apply {
            background = createIconDrawable(icon)
            setOnClickListener { onClick(it) }
        }

    /**
     * The watcher's three fields are its only state; each change recomputes both the counter and
     * the send button from all three.
     */
    private fun createSendStateWatcher(messageLengthCounter: TextView, sendButton: View): SendStateWatcher {
        return object : SendStateWatcher {
            private var length: Int = 0
            private var blank: Boolean = false
            private var canSend: Boolean = true

            private fun updateState() {
                val lengthIsGreater = length > maxLength
                // Text made only of whitespace counts as no content even when its length is not
                // zero.
                val hasContent = length != 0 && !blank

                // The counter shows by how many characters the limit is exceeded
                messageLengthCounter.visibility = if (lengthIsGreater) VISIBLE else GONE
                // At 16010 chars the counter reads "-10"; at 16000 or fewer it is hidden and
                // cleared.
                messageLengthCounter.text = if (lengthIsGreater) "-${length - maxLength}" else null

                // The button is disabled only when canSend is false and the text is over the limit
                // or has no content; with canSend true it stays enabled.
                val enable = !((lengthIsGreater || !hasContent) && !canSend)
                sendButton.isEnabled = enable
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            /**
             * A null Editable is treated as length 0 and blank.
             */
            override fun afterTextChanged(s: Editable?) {
                length = s?.length ?: 0
                blank = s == null || s.isBlank()
                updateState()
            }

            /**
             * Updates the state at once, so the button reflects the new flag without waiting for a
             * text change.
             */
            override fun setCanSend(canSend: Boolean) {
                this.canSend = canSend
                updateState()
            }
        }
    }

    /**
     * The confirm label reads add when url is null or blank and edit otherwise; the same url
     * decides whether confirming can remove the link.
     */
    private fun showLinkDialog(context: Context, alias: String?, url: String?) {
        MaterialAlertDialogBuilder(context)
            .setTitle(ProcessingOptions.linkDialogTitle)
            .setView(LayoutRes.linkDialog)
            .setPositiveButton(
                if (url.isNullOrBlank()) ProcessingOptions.linkDialogConfirmAdd else ProcessingOptions.linkDialogConfirmEdit,
            ) { dialog, _ ->
                val alias = (dialog as AlertDialog)
                    .findViewById<InputFieldView>(ViewIdRes.linkAliasInput)
                    ?.editText
                    ?.text
                    ?.toString()

                val link = dialog
                    .findViewById<InputFieldView>(ViewIdRes.linkUrlInput)
                    ?.editText
                    ?.text
                    ?.toString()

                // The first branch wins: editing an existing link and clearing the URL field
                // removes LINK even if the alias is filled; otherwise a link is set only when both
                // fields are non-blank, and any other input changes nothing.
                when {
                    !url.isNullOrBlank() && link.isNullOrBlank() -> editText.removeStyle(style = MarkupStyle.LINK)
                    alias.isNullOrBlank().not() && link.isNullOrBlank().not() -> editText.setLink(url = link!!, alias = alias!!)
                }
            }
            .setNegativeButton(ProcessingOptions.linkDialogCancel) { _, _ -> }
            .create()
            .apply {
                // The fields are filled after show() so that the inflated view and the positive
                // button exist when looked up.
                this.show()

                findViewById<InputFieldView>(ViewIdRes.linkAliasInput)
                    ?.editText
                    ?.setText(alias)

                findViewById<InputFieldView>(ViewIdRes.linkUrlInput)
                    ?.editText
                    ?.apply {
                        setText(url)
                        // Only when adding a new link, the positive button follows the URL field:
                        // blank text disables it and sets alpha 0.5.
                        if (url.isNullOrBlank()) {
                            addTextChangedListener(
                                ButtonEnabledWatcher(getButton(AlertDialog.BUTTON_POSITIVE))
                            )
                        }
                    }
            }
    }

    /**
     * Chooses by the selected link: no link or an EmptyTarget toggles the LINK style, a UrlTarget
     * opens a sheet to edit or remove it, and an AliasTarget opens the dialog in add mode with the
     * alias filled in.
     */
    private fun showLinkOptions(context: Context) {
        when (val selectedLink: Target? = editText.getSelectedLink()) {
            null, is EmptyTarget -> editText.toggleStyle(style = MarkupStyle.LINK)
            is UrlTarget -> {
                val sheet = BottomSheetActions(
                    context = context,
                    onDismiss = NoOpAction,
                    dividerMode = SheetSection.ACTIONS,
                    useM3Style = false,
                )

                sheet.title(selectedLink.url)

                sheet.addSimpleAction(
                    iconRes = AttachTask.editLinkIcon,
                    titleRes = ProcessingOptions.editLink,
                ) {
                    showLinkDialog(
                        context = context,
                        alias = selectedLink.alias,
                        url = selectedLink.url,
                    )
                }

                sheet.addSimpleAction(
                    iconRes = AttachTask.removeLinkIcon,
                    titleRes = ProcessingOptions.removeLink,
                ) {
                    editText.removeStyle(MarkupStyle.LINK)
                }

                // The sheet is shown only when it holds actions.
                if (!sheet.hasNoActions()) {
                    sheet.show()
                }
            }
            is AliasTarget -> showLinkDialog(
                context = context,
                alias = selectedLink.alias,
                url = null,
            )
        }
    }

    /**
     * Builds a fresh state-list background, and jumpDrawablesToCurrentState skips the fade so the
     * icon shows its current enabled state at once.
     */
    private fun updateSendIcon() {
        sendButton.background = if (editing) createEditingIcon() else createIdleIcon()
        sendButton.jumpDrawablesToCurrentState()
    }

    fun setSendEnabled(canSend: Boolean) {
        sendStateWatcher.setCanSend(canSend)
    }

    fun setEditing(isEditing: Boolean) {
        editing = isEditing
        updateSendIcon()
    }

    /**
     * These ChatActions overrides only forward to editText.
     */
    override fun openChat(chat: Chat) {
        editText.openChat(chat)
    }

    override fun onSpecialMention(special: SpecialMention) {
        editText.onSpecialMention(special)
    }

    override fun onTagClick(tag: Tag) {
        editText.onTagClick(tag)
    }

    override fun onUserClick(user: User, currentUserId: Long) {
        editText.onUserClick(user, currentUserId)
    }

    /**
     * Replaces any earlier attach listener and passes the clicked view's context.
     */
    fun setAttachClickListener(listener: (Context) -> Unit) {
        attachButton.setOnClickListener {
            listener.invoke(it.context)
        }
    }

    /**
     * If layout has not happened or is pending, the first value is reported once after the next
     * layout and the listener then removes itself; otherwise it is reported at once. Later offsets
     * come from editText's callback, and a null offset is reported as 0.
     */
    fun setCaretTopOffsetListener(block: (Int) -> Unit) {
        if (!isLaidOut || isLayoutRequested) {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    block(editText.getCaretTopOffset() ?: 0)
                }
            })
        } else {
            block(editText.getCaretTopOffset() ?: 0)
        }

        editText.setOnCaretTopOffsetCallback(block)
    }

    fun setSendListener(block: (String, List<MarkupEntry>) -> Unit) {
        sendListener = block
    }

    fun setInnerScrollListener(block: () -> Unit) {
        editText.setOnInnerScrollCallback(block)
    }

    /**
     * The block is registered as the edit text's mention-query callback.
     */
    fun setTextChangeListener(block: (String?) -> Unit) {
        editText.setOnMentionQueryCallback(block)
    }

    /**
     * Switches back to the main toolbar before the caller's listener runs.
     */
    fun setSendClickListener(listener: () -> Unit) {
        sendButton.setOnClickListener {
            showMainToolbar()
            listener.invoke()
        }
    }

    /**
     * The listener's result is returned, so it decides whether the long click is consumed.
     */
    fun setSendLongClickListener(listener: () -> Boolean) {
        sendButton.setOnLongClickListener {
            showMainToolbar()
            listener.invoke()
        }
    }

    fun setContent(content: String, markup: List<MarkupEntry>, currentUserId: Long) {
        editText.setMarkup(content, markup, currentUserId)
    }

    /**
     * Adds setCanSend to TextWatcher so one object can take both text changes and the external
     * send flag.
     */
    private interface SendStateWatcher : TextWatcher {
        fun setCanSend(canSend: Boolean)
    }

    /**
     * Passed as the bottom sheet's onDismiss, where nothing needs to happen.
     */
    private object NoOpAction : () -> Unit {
        override fun invoke() = Unit
    }

    /**
     * Enables the button and sets full alpha only while the text is non-blank; blank or null text
     * disables it and sets alpha 0.5.
     */
    private class ButtonEnabledWatcher(
        private val button: Button,
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            button.isEnabled = !s.isNullOrBlank()
            button.alpha = if (s.isNullOrBlank()) 0.5f else 1f
        }
    }
}
