/*
 * Keeps rich-text markup in an editable chat input as spans over its text: bold, italic,
 * underline, strike-through, inline code, code blocks, quotes, numbered and bulleted lists, links
 * and mentions. Style requests come from public methods and from the text selection menu. Each
 * request resolves a target range, cuts out spans that canCoexist rejects, and keeps paragraph
 * spans on lines of their own. Typing is handled in two steps: EditWatcher queues every text
 * change in onTextChanged, then in afterTextChanged runs the matching span adjustment, which
 * splits, merges, stretches or renumbers spans. Programmatic edits are wrapped in markSuppressed
 * and unmarkSuppressed so the watcher skips them. Shared state is activeStyles, which holds the
 * styles at the caret or those pending for the next input, plus the selection last set through the
 * input connection; results leave through the markup, selection-style, mention-query, caret-offset
 * and scroll callbacks.
 */
package com.belbero.messenger.input

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.LeadingMarginSpan
import android.text.style.LineHeightSpan
import android.util.AttributeSet
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import com.belbero.model.chat.Chat
import com.belbero.model.message.LinkMarkupEntry
import com.belbero.model.message.MarkupEntry
import com.belbero.model.message.MarkupStyle
import com.belbero.model.message.SpecialMention
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import app.phone.tintedDrawable
import app.text.markup.BulletListSpan
import app.text.markup.ListMarginSpan
import app.text.markup.NumberedListSpan
import app.markup.BlockSpan
import app.markup.BoldMarkupSpan
import app.markup.CodeBlockSpan
import app.markup.InlineCodeSpan
import app.markup.ItalicSpan
import app.markup.LinkSpan2
import app.markup.LineBackgroundSpanBase
import app.markup.MarkerSpan
import app.markup.MarkupSpan
import app.markup.MentionSpan
import app.markup.MentionSpan2
import app.markup.MergeableSpan
import app.markup.PlainMarkerSpan
import app.markup.QuoteSpan
import app.markup.SpecialMentionSpan
import app.markup.StrikethroughMarkupSpan
import app.markup.TagMentionSpan
import app.markup.UnderlineMarkupSpan
import app.markup.UserMentionSpan
import app.markup.TextMatchSpan
import app.markup.applyMarkup
import app.markup.copyWith
import app.markup.create
import app.markup.linkifyRange
import app.markup.toMarkupEntries
import app.markup.urlPattern
import app.richtext.AliasTarget
import app.richtext.ChatActions
import app.richtext.EmptyTarget
import richtext.R
import app.richtext.Target
import app.richtext.UrlTarget
import java.util.UUID
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.reflect.KClass

class RichEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs), ChatActions {
    /**
     * Used with matches(), so a candidate counts only if the whole text is an @ followed by one
     * word, or by two words joined by a single space. Words use letters from the listed ranges,
     * digits, underscores, hyphens and dots. The candidates passed in by onSelectionRefreshCheck
     * include the leading @.
     */
    private val mentionPattern = Pattern.compile("(?<!\\.)@([A-Za-z\u0410-\u042f\u0401\u0430-\u044f\u04510-9_\\-.]+(?: [A-Za-z\u0410-\u042f\u0401\u0430-\u044f\u04510-9_\\-.]+)?)")
    /**
     * Placeholder content for a list item on an otherwise empty line, so the item's span has a
     * character to cover; fixInlineSpansAt removes it once the item holds more text and puts one
     * back before a lone character.
     */
    private val zeroWidthChar = '\u200b'
    private val zeroWidthString = zeroWidthChar.toString()

    // allowed list nesting levels
    private val defaultRange = IntRange(0, 2)
    /**
     * Queues text changes and adjusts spans after them; its suppress flag must be set around every
     * edit this class makes itself, or those edits are treated as typing.
     */
    private val editWatcher = EditWatcher()
    /**
     * Styles that notifyStyleState found at the selection, or that toggleStyle flipped while only
     * a caret was present; fixSpansOnReplace reads it to extend spans over typed text or to create
     * new ones there.
     */
    private var activeStyles: Set<MarkupStyle> = emptySet()

    /**
     * Receives the plain text and the markup entries derived from the spans; notifyMarkupChanged
     * calls it and swallows any exception it throws.
     */
    private var onMarkupChanged: (String, List<MarkupEntry>) -> Unit = { _, _ -> }
    /**
     * Receives the ordered selection, whether that selection came from the keyboard, and the
     * styles active there.
     */
    private var onSelectionStyles: (IntRange, Boolean, Set<MarkupStyle>) -> Unit = { _, _, _ -> }
    /**
     * Receives the mention typed before the caret including its @, an empty string for a lone @,
     * or null when no mention query applies.
     */
    private var onMentionQuery: (String?) -> Unit = { }
    private var onLinkAction: () -> Unit = { }
    /**
     * Hint waiting to be fitted to the measured width; ellipsizeOneLineHint empties it once
     * applied, so each setOneLineHint call is fitted only once.
     */
    private var oneLineHint = ""
    /**
     * Called after each selection change with the top of the caret's line relative to the scrolled
     * content.
     */
    internal var onCaretTopOffset: (Int) -> Unit = { }
    internal var onInnerScroll: () -> Unit = { }

    /**
     * Window in milliseconds within which a selection change that repeats the one the input method
     * just set is reported as coming from the keyboard.
     */
    private val selectionTimeoutMs = 50L
    /**
     * Selection most recently requested through the input connection, with the elapsedRealtime of
     * that request; all three stay -1 until the first request.
     */
    private var lastSelStart = -1
    private var lastSelEnd = -1
    private var lastSelectionTime = -1L

    /**
     * The watcher is registered here so every later text change passes through it. Inner scrolling
     * is forwarded through onInnerScroll, and the custom action mode callback adds the formatting
     * items to the text selection menu.
     */
    init {
        addTextChangedListener(editWatcher)
        setOnScrollChangeListener { _, _, _, _, _ -> onInnerScroll() }
        customSelectionActionModeCallback = SelectionActionCallback()
    }

    /**
     * Returns null before the first layout. scrollY is subtracted from the line top in layout
     * coordinates, so the result is negative or beyond the view height when the caret line is
     * scrolled out of sight.
     */
    fun getCaretTopOffset(caretPosition: Int = selectionEnd): Int? {
        val layout = layout ?: return null
        return layout.getLineTop(layout.getLineForOffset(caretPosition)) - scrollY
    }

    /**
     * Both level changes go through changeListLevel, which only touches list items at the
     * selection and ignores results outside 0..2.
     */
    fun decreaseListLevel() {
        changeListLevel { level -> level - 1 }
    }

    fun increaseListLevel() {
        changeListLevel { level -> level + 1 }
    }

    /**
     * Links a range and can replace its text with a label. A selection is trimmed of surrounding
     * spaces and line breaks; with only a caret, the word around it, bounded by spaces or line
     * breaks, is used. An empty result aborts. The label is the alias unless the alias is empty or
     * equals the current text.
     */
    fun setLink(url: String, alias: String? = null) {
        val editable = text ?: return
        val selection = getSelectionRange()
        var range = if (selection.isRangeSelection()) {
            trimRangeSymbols(editable, selection, ' ', '\n')
        } else {
            expandToSpaceOrLines(editable, selection.first)
        }
        if (range.isInvalidRange()) {
            return
        }

        // Every edit below is made with the watcher suppressed, so none of them is queued as
        // typing.
        editWatcher.markSuppressed()
        val selected = editable.subSequence(range.first, range.last).toString()
        val label = if (alias.isNullOrEmpty() || alias == selected) selected else alias

        // Existing LinkSpan2 spans in the range are dropped so the new link does not lie on top of
        // old ones.
        for (span in editable.getSpans(range.first, range.last, MarkupSpan::class.java)) {
            if (span is LinkSpan2) {
                editable.removeSpan(span)
            } else if (span is PlainMarkerSpan) {
                val spanStart = editable.getSpanStart(span)
                val spanEnd = editable.getSpanEnd(span)
                // True when the link crosses the span's start or its end. Example: a paragraph
                // span over 10..20 and a link over 5..15 cross at the start, so the span grows to
                // 5..20 and is put back on lines of its own.
                if (range.first < spanStart && range.last > spanStart || range.last > spanEnd && range.first < spanEnd) {
                    // partially covered paragraph spans grow over the whole link
                    val newStart = min(spanStart, range.first)
                    val newEnd = max(spanEnd, range.last)
                    setSpanExclusive(editable, span, newStart, newEnd)
                    ensureLineBreaks(editable, newStart, newEnd)
                }
            }
        }

        // The link is set over the old text first. When the label differs, the text is replaced
        // and the range is recomputed from the label's length, so a range of 4..9 with a
        // 3-character label becomes 4..7.
        setSpanExclusive(editable, create(url, label), range.first, range.last)
        if (label != selected) {
            editable.replace(range.first, range.last, label)
            range = IntRange(range.first, range.first + label.length)
        }

        // A link must stay on one line, so line breaks inside it become spaces; styles and markup
        // are reported only after the watcher is active again.
        joinLinesInRange(editable, range)
        editWatcher.unmarkSuppressed()
        notifyStyleState(notifyContentUpdated = true)
        onMarkupEdited(editable)
    }

    /**
     * Does nothing unless the caret is collapsed. A space goes before the @ when the previous
     * character is not a space, a line break or the placeholder, so 'hi' with the caret at its end
     * becomes 'hi @'. At the start of the text or in empty text only '@' is inserted. The insert
     * is not suppressed, so the watcher handles it like typing.
     */
    fun insertMentionSymbol() {
        val editable = text ?: return
        val selection = getSelectionRange()
        if (!selection.isCollapsedRange()) {
            return
        }

        val position = selection.first
        val symbol = if (editable.isNotEmpty()) {
            val previous = editable.getOrNull(position - 1)
            if (previous != null && previous != ' ' && previous != '\n' && previous != zeroWidthChar) " @" else "@"
        } else {
            "@"
        }
        editable.insert(position, symbol)
    }

    /**
     * With a selection, or for any block style even at a caret, an active style is cut out of the
     * range and an inactive one is applied; LINK only merges links that already touch the
     * selection. With only a caret on an inline style, the style is flipped in activeStyles, and
     * fixSpansOnReplace later applies it to the text typed next.
     */
    fun toggleStyle(style: MarkupStyle) {
        val selection = getSelectionRange()
        if (selection.isRangeSelection() || isBlockStyle(style)) {
            if (activeStyles.contains(style)) {
                toggleStyleOverRange(style, selection)
            } else {
                when (style) {
                    MarkupStyle.BOLD -> toggleInlineSpan(BoldMarkupSpan::class) { BoldMarkupSpan() }
                    MarkupStyle.ITALIC -> toggleInlineSpan(ItalicSpan::class) { ItalicSpan() }
                    MarkupStyle.UNDERLINE -> toggleInlineSpan(UnderlineMarkupSpan::class) { UnderlineMarkupSpan() }
                    MarkupStyle.STRIKE_THROUGH -> toggleInlineSpan(StrikethroughMarkupSpan::class) { StrikethroughMarkupSpan() }
                    MarkupStyle.INLINE_CODE -> toggleInlineSpan(InlineCodeSpan::class) { InlineCodeSpan(context) }
                    MarkupStyle.CODE_BLOCK -> toggleBlockSpan(CodeBlockSpan::class) { CodeBlockSpan(context) }
                    MarkupStyle.LINK -> toggleSpanAtSelection(LinkSpan2::class)
                    MarkupStyle.NUMBERED_LIST -> toggleNumberedOrBulletList(NumberedListSpan::class) { spanId, level, number ->
                        createNumberedSpan(spanId, level, number)
                    }
                    MarkupStyle.BULLET_LIST -> toggleNumberedOrBulletList(BulletListSpan::class) { spanId, level, number ->
                        createBulletSpan(spanId, level, number)
                    }
                    MarkupStyle.QUOTE -> toggleBlockSpan(QuoteSpan::class) { QuoteSpan(context) }
                    else -> return
                }
            }
            notifyStyleState()
            onMarkupEdited(text)
            return
        }

        // nothing selected: only remember the style for upcoming input
        runCatching {
            // The set is copied, so the set handed earlier to the callback is not changed;
            // runCatching keeps an exception from the callback away from the caller.
            val styles = activeStyles.toMutableSet()
            if (styles.contains(style)) {
                styles.remove(style)
            } else {
                styles.add(style)
            }
            activeStyles = styles
            onSelectionStyles(selection, false, styles)
        }
    }

    /**
     * Describes what a link dialog should edit. With no link in the selection, it returns an alias
     * target built from the trimmed selection or the word at the caret, or null when that is
     * blank. With exactly one link and a collapsed caret, it returns the link's text and url. A
     * range selection over one link, or any selection over several links, gives EmptyTarget.
     */
    fun getSelectedLink(): Target? {
        val selection = getSelectionRange()
        val editable = text ?: return null

        val spans = editable.getSpans(selection.first, selection.last, LinkSpan2::class.java)
        if (spans.isEmpty()) {
            val selectedText = getSelectedText()
            if (selectedText.isBlank()) {
                return null
            }
            return AliasTarget(selectedText)
        }

        if (spans.size == 1) {
            if (selection.isRangeSelection()) {
                return EmptyTarget
            }
            val span = spans.first()
            val label = editable.subSequence(editable.getSpanStart(span), editable.getSpanEnd(span)).toString()
            return UrlTarget(label, span.url)
        }

        return EmptyTarget
    }

    /**
     * Replaces all content and rebuilds its spans from the entries with the watcher suppressed, so
     * no span adjustments or markup callbacks run. Content with code or quotes gets the same
     * forced re-measure that the toggles use for those styles, once the next layout is done.
     */
    open fun setMarkup(content: String, markup: List<MarkupEntry>, currentUserId: Long) {
        val editable = text ?: return
        editWatcher.markSuppressed()

        editable.clear()
        editable.insert(0, content)
        editable.applyMarkup(context, paint, markup, currentUserId)

        if (containsCodeOrQuote(markup)) {
            doOnLayout { scheduleSelectionRefresh() }
        }

        editWatcher.unmarkSuppressed()
    }

    /**
     * The chat name is passed to the span without an added @, unlike the tag and user mentions
     * below; a blank name inserts nothing.
     */
    override fun openChat(chat: Chat) {
        val name = chat.name
        if (!name.isNullOrBlank()) {
            insertMention(MentionSpan(context, chat.id, name))
        }
    }

    override fun onSpecialMention(special: SpecialMention) {
        insertMention(SpecialMentionSpan(context, special, special.mention))
    }

    override fun onTagClick(tag: Tag) {
        // Spaces become underscores so the tag label is a single word, e.g. 'team news' gives
        // '@team_news'.
        val label = tag.name.replace(" ", "_")
        if (label.isNotBlank()) {
            insertMention(TagMentionSpan(context, tag.id, "@$label"))
        }
    }

    /**
     * The comparison with currentUserId tells the span whether the mention is of the current user.
     */
    override fun onUserClick(user: User, currentUserId: Long) {
        val displayName = user.displayName
        if (!displayName.isNullOrBlank()) {
            insertMention(UserMentionSpan(context, user.id, user.id == currentUserId, "@$displayName"))
        }
    }

    fun setOnCaretTopOffsetCallback(block: (Int) -> Unit) {
        onCaretTopOffset = block
    }

    fun setOnMarkupChangedCallback(block: (String, List<MarkupEntry>) -> Unit) {
        onMarkupChanged = block
    }

    fun setOnLinkActionCallback(block: () -> Unit) {
        onLinkAction = block
    }

    /**
     * Wraps the input method's connection only to record each selection it sets, with a timestamp;
     * onSelectionChanged compares against that record to tell keyboard-driven selections from
     * other ones.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        val connection = super.onCreateInputConnection(outAttrs)
        return object : InputConnectionWrapper(connection, true) {
            override fun setSelection(start: Int, end: Int): Boolean {
                lastSelStart = start
                lastSelEnd = end
                lastSelectionTime = SystemClock.elapsedRealtime()
                return super.setSelection(start, end)
            }
        }
    }

    /**
     * The hint can only be fitted once a width is known, so a hint set before measuring is applied
     * here.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        ellipsizeOneLineHint()
    }

    /**
     * Reports the styles without a markup callback, then the caret offset, then refreshes the
     * mention query for the new selection.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // a selection set by the keyboard shortly before arrives here again
        notifyStyleState(
            notifyContentUpdated = false,
            fromKeyboard = lastSelStart == selStart && lastSelEnd == selEnd &&
                SystemClock.elapsedRealtime() - lastSelectionTime < selectionTimeoutMs,
        )
        getCaretTopOffset(selEnd)?.let { offset -> onCaretTopOffset(offset) }
        onSelectionRefreshCheck(selStart, selEnd)
    }

    /**
     * On a press the mention query is refreshed for the selection as it stands before super
     * handles the event.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            onSelectionRefreshCheck(selectionStart, selectionEnd)
        }
        return super.onTouchEvent(event)
    }

    fun setOnInnerScrollCallback(block: () -> Unit) {
        onInnerScroll = block
    }

    open fun setOnMentionQueryCallback(block: (String?) -> Unit) {
        onMentionQuery = block
    }

    /**
     * Stored first so that, when the view has not been measured yet, onMeasure can apply it later.
     */
    fun setOneLineHint(desiredHint: String) {
        oneLineHint = desiredHint
        ellipsizeOneLineHint()
    }

    fun setOnSelectionStylesCallback(block: (IntRange, Boolean, Set<MarkupStyle>) -> Unit) {
        onSelectionStyles = block
    }

    /**
     * Replaces the first link span in the entry's range whose url matches with a copy that has
     * preview turned off, over the same bounds; nothing happens when none matches. Span changes
     * alone do not edit the text, so the watcher is not involved and the markup callback is called
     * directly.
     */
    fun removeLink(entry: LinkMarkupEntry) {
        val editable = text ?: return

        val spans = editable.getSpans(entry.start, entry.end, LinkSpan2::class.java)
        val linkSpan = spans.firstOrNull { span -> span.url == entry.attributes.url } ?: return

        setSpanExclusive(
            editable,
            linkSpan.copyWith(preview = false),
            editable.getSpanStart(linkSpan),
            editable.getSpanEnd(linkSpan),
        )
        editable.removeSpan(linkSpan)
        notifyMarkupChanged(editable)
    }

    /**
     * Works only on a range selection. It grows existing spans of the style over the selection,
     * merging those that touch it. Apart from the lists, no span is created when none is found,
     * because toggleSpanAtSelection passes no creator.
     */
    fun extendStyle(style: MarkupStyle) {
        if (!getSelectionRange().isRangeSelection()) {
            return
        }

        when (style) {
            MarkupStyle.BOLD -> toggleSpanAtSelection(BoldMarkupSpan::class)
            MarkupStyle.ITALIC -> toggleSpanAtSelection(ItalicSpan::class)
            MarkupStyle.UNDERLINE -> toggleSpanAtSelection(UnderlineMarkupSpan::class)
            MarkupStyle.STRIKE_THROUGH -> toggleSpanAtSelection(StrikethroughMarkupSpan::class)
            MarkupStyle.INLINE_CODE -> toggleSpanAtSelection(InlineCodeSpan::class)
            MarkupStyle.CODE_BLOCK -> toggleSpanAtSelection(CodeBlockSpan::class)
            MarkupStyle.LINK -> toggleSpanAtSelection(LinkSpan2::class)
            MarkupStyle.NUMBERED_LIST -> toggleNumberedOrBulletList(NumberedListSpan::class) { spanId, level, number ->
                createNumberedSpan(spanId, level, number)
            }
            MarkupStyle.BULLET_LIST -> toggleNumberedOrBulletList(BulletListSpan::class) { spanId, level, number ->
                createBulletSpan(spanId, level, number)
            }
            MarkupStyle.QUOTE -> toggleSpanAtSelection(QuoteSpan::class)
            else -> return
        }
        notifyStyleState()
        onMarkupEdited(text)
    }

    /**
     * Cuts the style out of the selection, keeping the parts of its spans that lie outside it.
     */
    fun removeStyle(style: MarkupStyle) {
        toggleStyleOverRange(style, getSelectionRange())
    }

    /**
     * At a caret, every span touching it is removed outright. With a selection, each span is
     * removed and its parts outside the selection are put back as trimmed copies. The removed and
     * the new spans then go through reapplyAffectedSpans for list numbering, line height and
     * margins.
     */
    fun removeFormatting() {
        val editable = text ?: return
        val selection = getSelectionRange()

        val spans = editable.getSpans(selection.first, selection.last, MarkupSpan::class.java)
        if (spans.isEmpty()) {
            return
        }

        editWatcher.markSuppressed()
        val affectedSpans = if (selection.isCollapsedRange()) {
            for (span in spans) {
                editable.removeSpan(span)
            }
            spans.toList()
        } else {
            spans.toList() + splitSpansOutsideRange(editable, spans.toList(), selection)
        }

        reapplyAffectedSpans(editable, affectedSpans, selection)
        notifyMarkupChanged(editable)
        editWatcher.unmarkSuppressed()
    }

    /**
     * The marker's width is measured with the view's current paint, so spans created at different
     * text sizes carry different widths.
     */
    private fun createBulletSpan(spanId: String, level: Int, number: Int): BulletListSpan {
        val width = paint.measureText(BulletListSpan.defaultBullet).roundToInt()
        return BulletListSpan(width, spanId, level, number)
    }

    private fun createNumberedSpan(spanId: String, level: Int, number: Int): NumberedListSpan {
        val width = paint.measureText(NumberedListSpan.marker).roundToInt()
        return NumberedListSpan(width, spanId, level, number)
    }

    // bumping the text size forces the spans to be measured and drawn again
    private fun scheduleSelectionRefresh() {
        // Posted so it runs only after the edit in progress has finished.
        post {
            val size = textSize
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 1 + size)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }

    /**
     * Creates a block span over the target range, or merges the existing ones into it. Conflicting
     * spans are then cleared, the block is put on lines of its own, and matching text spans around
     * it are dropped. Leading margins are recomputed, and code or quote blocks get a forced
     * re-measure.
     */
    private fun toggleBlockSpan(spanType: KClass<out BlockSpan>, creator: () -> BlockSpan?) {
        val editable = text ?: return
        val rangedSpan = findOrCreateSpan(editable, spanType.java, creator) ?: return

        editWatcher.markSuppressed()
        applyStyleOverRange(editable, rangedSpan)
        ensureLineBreaks(editable, rangedSpan.start(editable), rangedSpan.end(editable))
        removeEmptyLinkSpans(
            editable,
            rangedSpan.start(editable),
            rangedSpan.end(editable) - rangedSpan.start(editable),
        )
        reapplyLeadingMargins(editable, rangedSpan.start(editable), rangedSpan.end(editable))
        if (isCodeOrQuoteSpan(rangedSpan.span)) {
            scheduleSelectionRefresh()
        }
        editWatcher.unmarkSuppressed()
    }

    /**
     * Span adjustments after a pure deletion at position. Spans of one style meeting there are
     * joined, paragraph spans are stretched over the joined line, and list numbering is repaired.
     * List placeholders are then adjusted, the word around the position goes to linkifyRange, and
     * matching text spans nearby are dropped.
     */
    private fun fixSpansAt(editable: Editable, position: Int) {
        fixMentionSpansAt(editable, position)
        fixLinkSpansAt(editable, position)
        fixListSpansOnEdit(editable, position, 0)
        fixInlineSpansAt(editable, position)
        trimMentionAt(editable, position, 0)
        removeEmptyLinkSpans(editable, position, 0)
    }

    /**
     * Turns the selected lines, or the caret's line, into a list of the given kind. A collapsed
     * caret on a non-empty line makes that line a single level-0 item numbered 0. A selection is
     * split into lines that all become items of one new list, and the selection spans are removed
     * afterwards.
     */
    private fun toggleNumberedOrBulletList(
        spanType: KClass<out ListMarginSpan>,
        factory: (String, Int, Int) -> ListMarginSpan,
    ) {
        val editable = text ?: return
        val selection = getSelectionRange()
        val spans = editable.getSpans(selection.first, selection.last, ListMarginSpan::class.java)
        if (spans.isNotEmpty()) {
            // lists of the other kind are converted instead
            val ids = LinkedHashSet<String>()
            for (span in spans) {
                // Only items of the other kind are collected. When the selection holds only items
                // of the same kind, the code falls through and starts a new list below.
                if (span::class != spanType) {
                    ids.add(span.spanId)
                }
            }
            if (ids.isNotEmpty()) {
                // Whole lists of the other kind are converted, keeping their ids, levels and
                // numbers, and nothing else changes.
                convertSpansByIds(editable, ids, factory)
                return
            }
        }

        val id = UUID.randomUUID().toString()
        editWatcher.markSuppressed()
        if (selection.isCollapsedRange()) {
            val lineStart = selection.first
            val line = expandToLines(editable, lineStart)
            if (line.isCollapsedRange()) {
                // an empty line keeps its list item through a zero width char
                editable.insert(lineStart, zeroWidthString)
                val span = factory(id, 0, 0)
                val lineEnd = lineStart + 1
                setSpanExclusive(editable, span, lineStart, lineEnd)
                ensureLineBreaks(editable, lineStart, lineEnd)
            } else if (!line.isInvalidRange()) {
                val span = factory(id, 0, 0)
                applyStyleOverRange(editable, span.style, line.first, line.last)
                setSpanInRange(editable, span, line)
                ensureLineBreaks(editable, line.first, line.last)
                reapplyLeadingMargins(editable, line.first, line.last)
            }
        } else {
            // NUMBERED_LIST is passed for both kinds; canCoexist treats the two list styles alike
            // in every branch.
            applyStyleOverRange(editable, MarkupStyle.NUMBERED_LIST, selection.first, selection.last)
            val lines = applyListToLines(editable, selection, factory)
            if (!lines.isInvalidRange()) {
                reapplyLeadingMargins(editable, lines.first, lines.last)
            }
            Selection.removeSelection(editable)
        }
        editWatcher.unmarkSuppressed()
    }

    /**
     * Span adjustments after a pure insertion of count characters at position. fixSpansOnReplace
     * extends or splits spans and applies pending styles; then list placeholders, linkifyRange and
     * matching text spans around the inserted text are handled.
     */
    private fun fixSpansOnInsert(editable: Editable, position: Int, count: Int) {
        fixSpansOnReplace(editable, position, count)
        fixInlineSpansAt(editable, position)
        trimMentionAt(editable, position, count)
        removeEmptyLinkSpans(editable, position, count)
    }

    /**
     * The span has already been set or merged by findOrCreateSpan. Conflict clearing and margin
     * refresh happen only for types that styleForClass maps by exact class.
     */
    private fun toggleInlineSpan(spanType: KClass<out MarkerSpan>, block: () -> MarkerSpan?) {
        val editable = text ?: return
        val rangedSpan = findOrCreateSpan(editable, spanType.java, block)
        if (styleForClass(spanType.java) != null && rangedSpan != null) {
            applyStyleOverRange(editable, rangedSpan)
            reapplyLeadingMargins(editable, rangedSpan.start(editable), rangedSpan.end(editable))
            if (isCodeOrQuoteSpan(rangedSpan.span)) {
                scheduleSelectionRefresh()
            }
        }
    }

    /**
     * Span adjustments after count characters replaced old text at position. Besides the list,
     * linkifyRange and text-span steps, every paragraph span within one character of the edit is
     * put back on lines of its own, since the new text may have joined its line with a neighbour.
     */
    private fun fixSpansOnDelete(editable: Editable, position: Int, count: Int) {
        fixListSpansOnEdit(editable, position, count)
        trimMentionAt(editable, position, count)
        removeEmptyLinkSpans(editable, position, count)

        for (span in editable.getSpans(position - 1, position + count + 1, PlainMarkerSpan::class.java)) {
            ensureLineBreaks(editable, editable.getSpanStart(span), editable.getSpanEnd(span))
        }
    }

    /**
     * Walks the items of fromSpan's list from its start to the end of the text and computes each
     * expected number with nextListNumber. An item whose number is off is replaced by a copy
     * carrying newId and the new number; items already correct keep their id.
     */
    private fun renumberListSpans(spannable: Spannable, fromSpan: ListMarginSpan) {
        val numbers = ArrayList<ListNumber>()
        val newId = UUID.randomUUID().toString()
        val spans = spannable.getSpans(spannable.getSpanStart(fromSpan), spannable.length, ListMarginSpan::class.java)
        for (span in spans) {
            if (span.spanId == fromSpan.spanId) {
                val listNumber = numbers.addListNumber(span.level)
                if (span.number != listNumber.number) {
                    val replacement = span.copy(spanId = newId, number = listNumber.number)
                    val spanStart = spannable.getSpanStart(span)
                    val spanEnd = spannable.getSpanEnd(span)
                    spannable.removeSpan(span)
                    setSpanExclusive(spannable, replacement, spanStart, spanEnd)
                }
            }
        }
    }

    /**
     * True when a quote, code block, inline code, mention or link span overlaps the range;
     * onSelectionRefreshCheck uses it to stop mention queries there.
     */
    private fun hasCodeOrLinkSpan(editable: Editable, startIndex: Int, endIndex: Int): Boolean {
        for (span in editable.getSpans(startIndex, endIndex, MarkupSpan::class.java)) {
            if (span.style == MarkupStyle.QUOTE || span.style == MarkupStyle.CODE_BLOCK ||
                span.style == MarkupStyle.INLINE_CODE || span.style == MarkupStyle.MENTION ||
                span.style == MarkupStyle.LINK
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Collapses a range selection to its end; a bare caret stays where it is.
     */
    private fun moveCursorToSelectionEnd() {
        val selection = getSelectionRange()
        if (selection.isCollapsedRange()) {
            return
        }
        setSelection(selection.last)
    }

    /**
     * Bumps the counter of one list level and returns the new value; a level not seen yet starts
     * from 0, so its first call gives 1.
     */
    private fun SparseIntArray.incrementLevel(level: Int): Int {
        ensureLevel(level)
        val next = get(level) + 1
        put(level, next)
        return next
    }

    /**
     * Exclusive at both ends, so text typed at a span's edge stays outside it; extending spans
     * over typed text is left to fixSpansOnReplace.
     */
    private fun setSpanExclusive(spannable: Spannable, span: MarkupSpan, start: Int, end: Int) {
        spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Turns the word or two before a collapsed caret into the given mention. Conflicting spans are
     * cleared, the span is set, and the typed text is replaced by the span's mention text. Nothing
     * happens for a range selection or when no word precedes the caret.
     */
    private fun insertMention(mentionSpan: MentionSpan2) {
        val selection = getSelectionRange()
        if (!selection.isCollapsedRange()) {
            return
        }
        val editable = text ?: return
        val range = findMentionRange(editable, selection.first - 1)
        if (range.isInvalidRange()) {
            return
        }

        editWatcher.markSuppressed()
        applyStyleOverRange(editable, MarkupStyle.MENTION, range.first, range.last)
        setSpanExclusive(editable, mentionSpan, range.first, range.last)
        editable.replace(range.first, range.last, mentionSpan.getMention())
        // Margins are recomputed over the mention text's length, which can differ from that of the
        // typed query it replaced.
        reapplyLeadingMargins(editable, range.first, range.first + mentionSpan.getMention().length)
        notifyMarkupChanged(editable)
        onMarkupEdited(editable)
        editWatcher.unmarkSuppressed()
    }

    private fun setSpanInRange(spannable: Spannable, span: MarkupSpan, range: IntRange) {
        setSpanExclusive(spannable, span, range.first, range.last)
    }

    private fun isBlockStyle(style: MarkupStyle): Boolean {
        return style == MarkupStyle.QUOTE || style == MarkupStyle.NUMBERED_LIST ||
            style == MarkupStyle.BULLET_LIST || style == MarkupStyle.CODE_BLOCK
    }

    private fun isCodeOrQuoteSpan(span: MarkupSpan): Boolean {
        return span.style == MarkupStyle.INLINE_CODE || span.style == MarkupStyle.CODE_BLOCK ||
            span.style == MarkupStyle.QUOTE
    }

    /**
     * Ranges here run from start to exclusive end, so equal bounds mean a bare caret or an empty
     * line.
     */
    private fun IntRange.isCollapsedRange(): Boolean {
        return first == last
    }

    private fun containsCodeOrQuote(entries: List<MarkupEntry>): Boolean {
        return entries.any { entry ->
            entry.style == MarkupStyle.INLINE_CODE || entry.style == MarkupStyle.CODE_BLOCK ||
                entry.style == MarkupStyle.QUOTE
        }
    }

    private fun IntRange.isRangeSelection(): Boolean {
        return first != last
    }

    /**
     * Moves the start forward and the end back past the given characters. Example: '  ab \n' over
     * 0..6 gives 2..4. A range made only of those characters comes out with start beyond end, as '
     * ' over 0..3 gives 3..1, which isInvalidRange rejects.
     */
    private fun trimRangeSymbols(sequence: CharSequence, range: IntRange, vararg symbols: Char): IntRange {
        if (symbols.isEmpty()) {
            return range
        }

        var leading = 0
        while (range.first + leading < range.last && sequence[range.first + leading] in symbols) {
            leading++
        }
        var trailing = 0
        while (range.last - 1 - trailing > range.first && sequence[range.last - 1 - trailing] in symbols) {
            trailing++
        }
        return IntRange(range.first + leading, range.last - trailing)
    }

    /**
     * Collapsed ranges count as invalid too, as do ranges carrying a -1 from a detached span or an
     * empty selection.
     */
    private fun IntRange.isInvalidRange(): Boolean {
        return first == -1 || last == -1 || first >= last
    }

    // collapses runs of empty lines into a single line break and returns the separate lines
    private fun splitIntoLines(editable: Editable, range: IntRange): List<IntRange> {
        val trimmed = trimRangeSymbols(editable, range, '\n', ' ')
        if (trimmed.isInvalidRange()) {
            return emptyList()
        }
        val bounds = ensureLineBreaks(editable, trimmed.first, trimmed.last)
        if (bounds.isInvalidRange()) {
            return emptyList()
        }

        val lines = ArrayList<IntRange>()
        var lineStart = bounds.first
        var end = bounds.last
        var index = bounds.first
        var newlines = 0
        var spaces = 0
        while (index < end) {
            val char = editable[index]
            if (char == '\n') {
                newlines++
            } else if (char == ' ') {
                spaces++
            } else {
                if (newlines > 1) {
                    val removed = newlines + spaces
                    val from = index - removed
                    // A run of two or more line breaks, with any spaces among them, is replaced by
                    // a single break. The index then sits just after the new break, and the end
                    // shrinks by the number of removed characters minus one.
                    editable.replace(from, index, "\n", 0, 1)
                    index = from + 1
                    end = end - removed + 1
                }
                if (newlines > 0) {
                    lines.add(lineStart until index)
                    lineStart = index
                }
                // The final line is closed on the last character of the range; trailing spaces and
                // breaks were trimmed, so that character is a visible one.
                if (index == end - 1) {
                    lines.add(IntRange(lineStart, end))
                }
                newlines = 0
                spaces = 0
            }
            index++
        }
        return lines
    }

    /**
     * Decides whether an existing span of style victim may keep overlapping a new span of style
     * parent. fullyInside means the existing span lies within the new range; fullyMatching means
     * it has exactly the same bounds.
     */
    private fun canCoexist(
        parent: MarkupStyle,
        victim: MarkupStyle,
        fullyInside: Boolean = false,
        fullyMatching: Boolean = false,
    ): Boolean {
        // Quotes accept every style but mentions. Block spans fully inside a quote may stay only
        // when they match it exactly; block spans that only partly overlap it stay.
        if (parent == MarkupStyle.QUOTE) {
            if (isBlockStyle(victim)) {
                if (fullyMatching) {
                    return true
                }
                if (fullyInside) {
                    return false
                }
            }
            return victim != MarkupStyle.MENTION
        }
        // Code blocks accept only a quote lying fully inside; inline code rejects bold, italic,
        // strike-through, underline, links and mentions.
        if (parent == MarkupStyle.CODE_BLOCK) {
            return fullyInside && victim == MarkupStyle.QUOTE
        }
        if (parent == MarkupStyle.INLINE_CODE) {
            return victim != MarkupStyle.BOLD && victim != MarkupStyle.ITALIC &&
                victim != MarkupStyle.STRIKE_THROUGH && victim != MarkupStyle.UNDERLINE &&
                victim != MarkupStyle.LINK && victim != MarkupStyle.MENTION
        }
        // A list may stay with a new mention it is not fully inside or that matches it exactly; a
        // mention may stay inside a new list or match it. Inline code may stay only inside or
        // exactly on a block style, and every other pair may overlap.
        if (parent == MarkupStyle.MENTION) {
            if (victim != MarkupStyle.NUMBERED_LIST && victim != MarkupStyle.BULLET_LIST) {
                return false
            }
            return fullyMatching || !fullyInside
        }
        if (victim == MarkupStyle.MENTION) {
            if (parent != MarkupStyle.NUMBERED_LIST && parent != MarkupStyle.BULLET_LIST) {
                return false
            }
            return fullyMatching || fullyInside
        }
        if (victim == MarkupStyle.INLINE_CODE) {
            return isBlockStyle(parent) && (fullyMatching || fullyInside)
        }
        return true
    }

    /**
     * Maps a span class to its style by exact class. Subclasses, other mention classes and
     * anything unlisted give null, which makes toggleInlineSpan skip conflict clearing.
     */
    private fun styleForClass(spanType: Class<out MarkupSpan>): MarkupStyle? {
        return when (spanType) {
            BoldMarkupSpan::class.java -> MarkupStyle.BOLD
            ItalicSpan::class.java -> MarkupStyle.ITALIC
            StrikethroughMarkupSpan::class.java -> MarkupStyle.STRIKE_THROUGH
            UnderlineMarkupSpan::class.java -> MarkupStyle.UNDERLINE
            InlineCodeSpan::class.java -> MarkupStyle.INLINE_CODE
            QuoteSpan::class.java -> MarkupStyle.QUOTE
            CodeBlockSpan::class.java -> MarkupStyle.CODE_BLOCK
            NumberedListSpan::class.java -> MarkupStyle.NUMBERED_LIST
            BulletListSpan::class.java -> MarkupStyle.BULLET_LIST
            LinkSpan2::class.java -> MarkupStyle.LINK
            MentionSpan::class.java -> MarkupStyle.MENTION
            else -> null
        }
    }

    /**
     * Relevels the whole list of the first item touching the selection, shifting only the touched
     * items by changeLevel. Margins are then recomputed over the extent of the touched items.
     */
    private fun changeListLevel(changeLevel: (Int) -> Int) {
        val editable = text ?: return
        val selection = getSelectionRange()
        val spans = editable.getSpans(selection.first, selection.last, ListMarginSpan::class.java)
        if (spans.isEmpty()) {
            return
        }

        val start = spans.minOf { span -> editable.getSpanStart(span) }
        val end = spans.maxOf { span -> editable.getSpanEnd(span) }
        relevelListSpans(editable, spans.first(), tabulate = spans.toList(), changeLevel = changeLevel)
        reapplyLeadingMargins(editable, start, end)
        notifyMarkupChanged(editable)
    }

    /**
     * Finishes a removal by first collecting whether any affected span calls for a line-height
     * refresh, list renumbering or a margin recompute. Attached paragraph spans go back onto lines
     * of their own, and a quote re-sets the other paragraph spans inside it. The attached list
     * item that ends furthest becomes the start point for renumbering.
     */
    private fun reapplyAffectedSpans(editable: Editable, affectedSpans: List<MarkupSpan>, range: IntRange) {
        var checkLists = false
        var refreshLineHeight = false
        var refreshMargins = false
        var listHighestEnd = -1
        var listSpan: ListMarginSpan? = null
        for (span in affectedSpans) {
            refreshLineHeight = refreshLineHeight || span is LineHeightSpan
            checkLists = checkLists || span is ListMarginSpan
            refreshMargins = refreshMargins || span is LeadingMarginSpan
            if (span is PlainMarkerSpan) {
                val spanStart = editable.getSpanStart(span)
                val spanEnd = editable.getSpanEnd(span)
                // A detached span reports -1 bounds, so only spans still attached are handled.
                if (spanStart != -1 && spanEnd != -1) {
                    if (span is ListMarginSpan && spanEnd > listHighestEnd) {
                        listSpan = span
                        listHighestEnd = spanEnd
                    }
                    if (span is QuoteSpan) {
                        removeBlockSpansInRange(editable, IntRange(spanStart, spanEnd))
                    }
                    ensureLineBreaks(editable, spanStart, spanEnd)
                }
            }
        }

        // If only detached list items were affected, renumbering starts from the item at the
        // caret's line start, or from the one just past a selection's end.
        if (checkLists && listSpan == null) {
            listSpan = if (range.isCollapsedRange()) {
                val lineStart = findLineBoundary(editable, range.first, false, '\n') + 1
                editable.getSpans(lineStart, lineStart, ListMarginSpan::class.java).firstOrNull()
            } else {
                editable.getSpans(range.last + 1, range.last + 1, ListMarginSpan::class.java).firstOrNull()
            }
        }
        if (listSpan != null) {
            renumberListSpans(editable, listSpan)
        }
        if (refreshLineHeight) {
            scheduleSelectionRefresh()
        }
        if (refreshMargins) {
            reapplyLeadingMargins(editable, range.first, range.last)
        }
        notifyStyleState()
    }

    /**
     * All lines of the selection become items of one new list. A line that already starts a list
     * item keeps that item's level, and numbers count per level in line order from 0. Example:
     * three plain lines become level-0 items 0, 1 and 2. Returns the overall bounds of the lines,
     * or EMPTY when there are none.
     */
    private fun applyListToLines(
        editable: Editable,
        selection: IntRange,
        factory: (String, Int, Int) -> ListMarginSpan,
    ): IntRange {
        val lines = splitIntoLines(editable, selection)
        if (lines.isEmpty()) {
            return IntRange.EMPTY
        }

        val id = UUID.randomUUID().toString()
        val counters = SparseIntArray(3)
        val start = lines.minOf { line -> line.first }
        val end = lines.maxOf { line -> line.last }
        val existing = editable.getSpans(start, end, ListMarginSpan::class.java)
            .associateBy { span -> editable.getSpanStart(span) }
        for (line in lines) {
            val existingSpan = existing[line.first]
            val level = counters.ensureLevel(existingSpan?.level ?: 0)
            val span = factory(id, level, counters.get(level, 0))
            editable.removeSpan(existingSpan)
            setSpanInRange(editable, span, line)
            counters.incrementLevel(level)
        }
        return IntRange(start, end)
    }

    /**
     * Merges several lists into one. Every item carrying any of the ids, taken in text order, gets
     * the first id and a number from nextListNumber; items already matching are left alone.
     * Example: items 0 and 1 of one list followed by items 0 and 1 of another become 0, 1, 2 and 3
     * under the first list's id.
     */
    private fun renumberSpansByIds(editable: Editable, spanIds: List<String>) {
        val newId = spanIds.first()
        val numbers = ArrayList<ListNumber>()
        val rangedSpans = editable.getSpans(0, editable.length, ListMarginSpan::class.java)
            .filter { span -> spanIds.contains(span.spanId) }
            .map { span -> RangedSpan(span) }
        for (rangedSpan in rangedSpans.sortedWith(compareBy { item -> item.start(editable) })) {
            val span = rangedSpan.span
            val listNumber = numbers.addListNumber(span.level)
            if (span.number == listNumber.number && span.spanId == newId && span.level == listNumber.level) {
                continue
            }
            setSpanInRange(
                editable,
                span.copy(newId, listNumber.level, listNumber.number),
                rangedSpan.range(editable),
            )
            editable.removeSpan(span)
        }
    }

    /**
     * Removes the span and sets it again at the same bounds with exclusive flags; the text does
     * not change.
     */
    private fun reinsertSpan(editable: Editable, span: MarkupSpan) {
        val spanStart = editable.getSpanStart(span)
        val spanEnd = editable.getSpanEnd(span)
        editable.removeSpan(span)
        setSpanExclusive(editable, span, spanStart, spanEnd)
    }

    /**
     * Returns the line around the index, or the indices, without its line breaks. Example: in
     * 'ab\ncd', index 4 gives 3..5 and index 2 gives 0..2.
     */
    private fun expandToLines(sequence: CharSequence, startIndex: Int, endIndex: Int = startIndex): IntRange {
        val start = findLineBoundary(sequence, startIndex, true, '\n')
        val end = findLineBoundary(sequence, endIndex, false, '\n')
        return IntRange(start, end)
    }

    /**
     * Uses the same range rules as setLink: a trimmed selection, or the space-bounded word at the
     * caret. The result is empty when nothing remains.
     */
    private fun getSelectedText(): String {
        val selection = getSelectionRange()
        val editable = text ?: return ""
        val range = if (selection.isRangeSelection()) {
            trimRangeSymbols(editable, selection, ' ', '\n')
        } else {
            expandToSpaceOrLines(editable, selection.first)
        }
        if (range.isInvalidRange()) {
            return ""
        }
        return editable.subSequence(range.first, range.last).toString()
    }

    /**
     * Splits without editing, returning the non-empty pieces between line breaks; 'ab\ncd' over
     * 0..5 gives 0..2 and 3..5. The loop runs to last inclusive but never reads that index, and a
     * range holding only line breaks gives an empty list.
     */
    private fun splitLinesInRange(sequence: CharSequence, range: IntRange): List<IntRange> {
        val lines = ArrayList<IntRange>()
        var lineStart = range.first
        for (index in range.first..range.last) {
            if (index == range.last) {
                if (index - lineStart > 0) {
                    lines.add(IntRange(lineStart, index))
                }
            } else if (sequence[index] == '\n') {
                if (index - lineStart > 0) {
                    lines.add(IntRange(lineStart, index))
                }
                lineStart = index + 1
            }
        }
        return lines
    }

    private fun onMarkupEdited(editable: Editable?) {
    }

    /**
     * Waits until the view has a width. The end of the first line of a layout at the width inside
     * the padding decides the cut; a hint that does not fit whole is cut there, trimmed and ended
     * with an ellipsis character.
     */
    private fun ellipsizeOneLineHint() {
        if (oneLineHint.isEmpty()) {
            return
        }
        val width = measuredWidth
        if (width <= 0) {
            return
        }

        val availableWidth = width - paddingLeft - paddingRight
        val desiredHint = oneLineHint
        val lineEnd = StaticLayout.Builder.obtain(desiredHint, 0, desiredHint.length, paint, availableWidth)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
            .getLineEnd(0)
        if (lineEnd == oneLineHint.length) {
            hint = oneLineHint
        } else {
            val firstLine = oneLineHint.take(lineEnd)
            hint = firstLine.trimEnd() + "\u2026"
        }
        oneLineHint = ""
    }

    /**
     * Adjusts spans after count characters were typed at position. Typed text made only of line
     * breaks splits a span it lands inside, or at the end or start of a list item adds a
     * placeholder so the new line becomes an item, inside any quote holding that list. Other text
     * stretches the block spans it touches and applies the styles still pending in activeStyles.
     */
    private fun fixSpansOnReplace(content: Editable, position: Int, count: Int) {
        val allSpans = content.getSpans(0, content.length, MarkupSpan::class.java).toList()
        val styles = activeStyles.toMutableSet()
        // Nothing to extend and nothing pending.
        if (allSpans.isEmpty() && styles.isEmpty()) {
            return
        }

        var changeStart = position
        var changeEnd = position + count
        // Empty exactly when the inserted text has no characters other than line breaks.
        var lines = splitLinesInRange(content, IntRange(changeStart, changeEnd))
        if (lines.isEmpty()) {
            for (span in allSpans) {
                if (span !is MarkerSpan) {
                    continue
                }
                val spanStart = content.getSpanStart(span)
                val spanEnd = content.getSpanEnd(span)
                if (changeStart > spanStart && changeStart < spanEnd) {
                    // text typed inside the span splits it in two
                    setSpanExclusive(content, span, spanStart, changeStart)
                    setSpanExclusive(content, span.copy(), changeEnd, spanEnd)
                    // The split leaves the list with one more item, so the whole list is
                    // relevelled and renumbered.
                    if (span is ListMarginSpan) {
                        relevelListSpans(content, span)
                    }
                    continue
                }
                // A break typed at an item's end is replaced by a break plus a placeholder, so the
                // new line is an item of its own. Example: a break at 5 becomes a break at 5 and a
                // placeholder at 6, and the new item covers 6..7. An enclosing quote is made to
                // end there.
                if (changeStart == spanEnd && span is ListMarginSpan) {
                    val outerQuote = allSpans.firstOrNull { other ->
                        other is QuoteSpan && spanStart >= content.getSpanStart(other) && content.getSpanEnd(other) >= spanEnd
                    } as QuoteSpan?
                    content.replace(changeStart, changeEnd, "\n" + zeroWidthString)
                    changeStart++
                    changeEnd = changeStart + zeroWidthString.length
                    if (outerQuote != null) {
                        setSpanExclusive(content, outerQuote, content.getSpanStart(outerQuote), changeEnd)
                    }
                    relevelListSpans(content, span, listOf(IntRange(changeStart, changeEnd)))
                    continue
                }
                // A break typed at an item's start gets a placeholder before it, so the empty line
                // above becomes an item covering changeStart..changeStart+1. An enclosing quote is
                // made to start there.
                if (changeEnd == spanStart && span is ListMarginSpan) {
                    val outerQuote = allSpans.firstOrNull { other ->
                        other is QuoteSpan && spanStart >= content.getSpanStart(other) && content.getSpanEnd(other) >= spanEnd
                    } as QuoteSpan?
                    content.replace(changeStart, changeEnd, zeroWidthString + "\n")
                    changeEnd = changeStart + zeroWidthString.length
                    if (outerQuote != null) {
                        setSpanExclusive(content, outerQuote, changeStart, content.getSpanEnd(outerQuote))
                    }
                    relevelListSpans(content, span, listOf(IntRange(changeStart, changeEnd)))
                }
            }
            return
        }

        for (span in allSpans) {
            if (span !is BlockSpan) {
                continue
            }
            val spanStart = content.getSpanStart(span)
            val spanEnd = content.getSpanEnd(span)
            val blockStyle = isBlockStyle(span.style)
            // Text typed at a span's end joins it when the span has a block style or its style is
            // still pending; text typed at its start joins only when span.isBlock() is true.
            val atEnd = position == spanEnd && (blockStyle || styles.contains(span.style))
            val atStart = span.isBlock() && changeEnd == spanStart
            if (!atEnd && !atStart) {
                continue
            }
            // The style leaves the pending set so the loop at the end does not add it a second
            // time.
            styles.remove(span.style)

            // Several lines typed or pasted at a list item each become items. The lines around the
            // insertion are split, blank runs are collapsed, and the list is relevelled.
            // Collapsing can shorten the text, so the change end and the lines are recomputed.
            if (span is ListMarginSpan && lines.size > 1) {
                val lengthBefore = content.length
                val newLines = splitIntoLines(content, expandToLines(content, position, changeEnd))
                if (newLines.isNotEmpty()) {
                    relevelListSpans(content, span, newLines)
                }
                if (lengthBefore != content.length) {
                    changeEnd -= lengthBefore - content.length
                    lines = splitLinesInRange(content, IntRange(position, changeEnd))
                }
            } else if (blockStyle) {
                val start = min(spanStart, lines.minOf { line -> line.first })
                setSpanExclusive(content, span, start, max(spanEnd, lines.maxOf { line -> line.last }))
            } else {
                // A pending non-block style is set again line by line, with the first copy
                // reaching back to the span's start. Example: a span over 0..2 with 'hi' typed at
                // 2 gives one copy over 0..4.
                content.removeSpan(span)
                val targets = lines.toMutableList()
                if (targets.size > 0) {
                    val firstLine = targets[0]
                    targets[0] = IntRange(min(spanStart, firstLine.first), max(spanEnd, firstLine.last))
                }
                for (line in targets) {
                    setSpanInRange(content, span.copy(), line)
                }
            }

            // pending styles the span cannot hold are dropped
            val iterator = styles.iterator()
            while (iterator.hasNext()) {
                val style = iterator.next()
                if (canCoexist(span.style, style)) {
                    continue
                }
                iterator.remove()
            }
        }

        // Styles still pending get fresh spans on each inserted line; only the five inline styles
        // listed are created here.
        for (style in styles) {
            val span: MarkupSpan? = when (style) {
                MarkupStyle.BOLD -> BoldMarkupSpan()
                MarkupStyle.ITALIC -> ItalicSpan()
                MarkupStyle.UNDERLINE -> UnderlineMarkupSpan()
                MarkupStyle.STRIKE_THROUGH -> StrikethroughMarkupSpan()
                MarkupStyle.INLINE_CODE -> InlineCodeSpan(context)
                else -> null
            }
            if (span != null) {
                for (line in lines) {
                    setSpanInRange(content, span.copy(), line)
                }
            }
        }
    }

    /**
     * Repairs list numbering around an edit at position. count is the length of the inserted text,
     * or 0 after a deletion, and an edit at the very end of the text is skipped.
     */
    private fun fixListSpansOnEdit(editable: Editable, position: Int, count: Int) {
        if (position == editable.length) {
            return
        }
        // inserted text without line breaks leaves the numbering as is
        if (count > 0 && '\n' !in editable.subSequence(position, position + count).toString()) {
            return
        }

        // The item at the edit is preferred; otherwise the one right after the inserted text is
        // used.
        var spans = editable.getSpans(position, position, ListMarginSpan::class.java)
        if (spans.isEmpty()) {
            val after = position + count
            spans = editable.getSpans(after, after, ListMarginSpan::class.java)
        }
        val span = spans.firstOrNull()
        // After a deletion, the item on the next line is compared with this one. A gap of more
        // than one in the same list and level means an item is gone, so the list is relevelled:
        // deleting item 1 leaves 0 and 2. Two different lists that now meet are merged.
        if (count == 0) {
            val spanEnd = editable.getSpanEnd(span)
            val nextPosition = if (spanEnd == -1) position + 1 else spanEnd + 1
            val nextSpan = editable.getSpans(nextPosition, nextPosition, ListMarginSpan::class.java).firstOrNull()
            if (span != null && nextSpan != null) {
                if (span.spanId == nextSpan.spanId && span.level == nextSpan.level && nextSpan.number - span.number > 1) {
                    relevelListSpans(editable, nextSpan)
                }
                if (span.spanId != nextSpan.spanId) {
                    renumberSpansByIds(editable, listOf(span.spanId, nextSpan.spanId))
                }
            }
            // When a line break now sits at the position outside any item and an item follows,
            // that list is renumbered from the following item.
            if (editable[position] == '\n' && span == null && nextSpan != null) {
                renumberListSpans(editable, nextSpan)
                return
            }
        } else if (count > 0 && span != null) {
            val lines = splitIntoLines(editable, expandToLines(editable, position, position + count))
            if (lines.isNotEmpty()) {
                relevelListSpans(editable, span, lines)
            }
        }
    }

    /**
     * Collects the styles of spans at the selection into activeStyles and reports them, then
     * optionally the markup. A caret right after a line break sees only paragraph spans; otherwise
     * every span touching the selection counts. At a caret, a non-paragraph span starting exactly
     * there is left out. Blank text resets the styles and reports empty markup.
     */
    private fun notifyStyleState(notifyContentUpdated: Boolean = true, fromKeyboard: Boolean = false) {
        val editable = text
        if (editable != null && !editable.isBlank()) {
            val selection = getSelectionRange()
            val start = selection.first
            val end = selection.last
            val styles = LinkedHashSet<MarkupStyle>()
            val spans = buildSet<MarkupSpan> {
                if (!selection.isRangeSelection() && editable.getOrNull(end - 1) == '\n') {
                    addAll(editable.getSpans(start, end, PlainMarkerSpan::class.java))
                } else {
                    addAll(editable.getSpans(start, end, MarkupSpan::class.java))
                }
            }
            for (span in spans) {
                val spanStart = editable.getSpanStart(span)
                if (selection.isCollapsedRange() && (start != spanStart || span is PlainMarkerSpan)) {
                    styles.add(span.style)
                }
                if (selection.isRangeSelection()) {
                    styles.add(span.style)
                }
            }
            // activeStyles is assigned inside runCatching together with the callback, so an
            // exception from the callback does not reach selection handling.
            runCatching {
                activeStyles = styles
                onSelectionStyles(selection, fromKeyboard, activeStyles)
            }
            if (notifyContentUpdated) {
                notifyMarkupChanged(editable)
            }
        } else {
            val selection = IntRange.EMPTY
            runCatching {
                activeStyles = emptySet()
                onSelectionStyles(selection, fromKeyboard, activeStyles)
            }
            if (notifyContentUpdated) {
                notifyMarkupChanged(text = "", markup = emptyList())
            }
        }
    }

    private fun onSelectionRefreshCheck(selectionStart: Int, selectionEnd: Int) {
        if (selectionStart == selectionEnd && selectionStart != 0) {
            val previousIndex = selectionStart - 1
            val editable = text ?: return
            val previous = editable.getOrNull(previousIndex)
            if (previous != null && previous != '\n') {
                // A lone @: the character before it and the one at the caret are each a space, a
                // line break or a text edge, and the query is empty.
                if (previous == '@' && isBoundaryAt(editable, selectionStart - 2, ' ', '\n') &&
                    isBoundaryAt(editable, selectionStart, ' ', '\n')
                ) {
                    onMentionQuery("")
                    return
                }
                // no mentions inside code, quotes, links or other mentions
                if (hasCodeOrLinkSpan(
                        editable,
                        (selectionStart - 2).coerceAtLeast(0),
                        selectionStart.coerceAtMost(editable.length),
                    )
                ) {
                    onMentionQuery(null)
                    return
                }
                val range = findMentionRange(editable, previousIndex)
                if (range.isInvalidRange()) {
                    onMentionQuery(null)
                    return
                }
                val mention = editable.subSequence(range.first, range.last).toString()
                if (mentionPattern.matcher(mention).matches()) {
                    onMentionQuery(mention)
                    return
                }
                onMentionQuery(null)
                return
            }
            onMentionQuery(null)
        } else {
            // may run from the super constructor, before the callback is assigned
            @Suppress("SENSELESS_COMPARISON")
            if (onMentionQuery != null) {
                onMentionQuery(null)
            }
        }
    }

    // keeps list items marked with a single zero width char
    private fun fixInlineSpansAt(editable: Editable, position: Int) {
        // For each item at the position, a leading placeholder is deleted once the item holds more
        // than one character. An item of exactly one other character gets a placeholder put back
        // before it and is set again over both.
        for (span in editable.getSpans(position, position, ListMarginSpan::class.java)) {
            val spanStart = editable.getSpanStart(span)
            var spanEnd = editable.getSpanEnd(span)
            val length = spanEnd - spanStart
            if (length > 1 && editable[spanStart].toString() == zeroWidthString) {
                editable.delete(spanStart, spanStart + 1)
            }
            if (length == 1 && editable[spanStart].toString() != zeroWidthString) {
                editable.replace(spanStart, spanEnd, zeroWidthString + editable[spanStart])
                spanEnd++
                setSpanExclusive(editable, span, spanStart, spanEnd)
            }
        }
    }

    /**
     * Returns the word around the index or indices, bounded by spaces and line breaks; index 4 in
     * 'ab cd' gives 3..5.
     */
    private fun expandToSpaceOrLines(sequence: CharSequence, startIndex: Int, endIndex: Int = startIndex): IntRange {
        val start = findLineBoundary(sequence, startIndex, true, ' ', '\n')
        val end = findLineBoundary(sequence, endIndex, false, ' ', '\n')
        return IntRange(start, end)
    }

    // paragraph spans touching the position are stretched over their whole lines
    private fun fixLinkSpansAt(editable: Editable, position: Int) {
        // Runs after a pure deletion. Spans ending at the position qualify, and spans starting
        // there only if every ending span could share their range exactly. Each is widened to the
        // whole line around the position, after conflicting spans in the new range are cut.
        // Example: a quote over 0..1 in 'a\nb' whose break is deleted becomes 0..2 over 'ab'.
        if (position == 0 || position == editable.length) {
            return
        }

        val rangedSpans = editable.getSpans(position, position, PlainMarkerSpan::class.java)
            .map { span -> RangedSpan(span) }
        if (rangedSpans.isEmpty()) {
            return
        }

        val endingHere = rangedSpans.filter { item -> item.end(editable) == position }
        val startingHere = rangedSpans.filter { candidate ->
            candidate.start(editable) == position && endingHere.all { ending ->
                canCoexist(ending.span.style, candidate.span.style, fullyMatching = true)
            }
        }

        var lineStart = -1
        var lineEnd = -1
        for (item in endingHere + startingHere) {
            val spanStart = item.start(editable)
            val spanEnd = item.end(editable)
            if (spanStart != -1 && spanEnd != -1 && (position <= spanStart || position >= spanEnd)) {
                if (lineStart == -1) {
                    lineStart = findLineBoundary(editable, position, true, '\n')
                }
                if (lineEnd == -1) {
                    lineEnd = findLineBoundary(editable, position, false, '\n')
                }
                val newStart = min(lineStart, spanStart)
                val newEnd = max(lineEnd, spanEnd)
                if (newStart != spanStart || newEnd != spanEnd) {
                    val span = item.span
                    applyStyleOverRange(editable, span.style, newStart, newEnd, span)
                    setSpanExclusive(editable, span, newStart, newEnd)
                }
            }
        }
    }

    // joins spans of the same style that meet at the position
    private fun fixMentionSpansAt(editable: Editable, position: Int) {
        // Groups the mergeable spans touching the position by style, and replaces each group of
        // two or more by its first span over their union. Example: two spans of one style over
        // 0..3 and 3..6 become one over 0..6. The built map is only a work space.
        if (position == 0 || position == editable.length) {
            return
        }
        if (editable.getSpans(position, position, MergeableSpan::class.java).isEmpty()) {
            return
        }

        buildMap<MarkupStyle, MutableList<MergeableSpan>> {
            for (span in editable.getSpans(position, position, MergeableSpan::class.java)) {
                getOrPut(span.style) { ArrayList() }.add(span)
            }
            for ((_, group) in this) {
                if (group.size != 1) {
                    val start = group.minOf { span -> editable.getSpanStart(span) }
                    val end = group.maxOf { span -> editable.getSpanEnd(span) }
                    for (span in group) {
                        editable.removeSpan(span)
                    }
                    setSpanExclusive(editable, group.first(), start, end)
                }
            }
        }
    }

    /**
     * Passes the space-bounded word or words around the edit to linkifyRange; callers do not use
     * the returned value.
     */
    private fun trimMentionAt(editable: Editable, position: Int, count: Int): Boolean {
        return editable.linkifyRange(expandToSpaceOrLines(editable, position, count + position))
    }

    /**
     * Rebuilds one whole list, the items sharing lineSpan's id, as copies of lineSpan. Old items
     * keep their level, except that items in tabulate get changeLevel when the result stays within
     * 0..2. Lines in includeLines become items at lineSpan's level, and old items overlapping them
     * are dropped. Example: levels 0, 0, 0 with the middle one raised give 0, 1, 0, numbered 0, 0,
     * 1.
     */
    private fun relevelListSpans(
        spannable: Spannable,
        lineSpan: ListMarginSpan,
        includeLines: List<IntRange> = emptyList(),
        tabulate: List<ListMarginSpan> = emptyList(),
        changeLevel: (Int) -> Int = { level -> level },
    ) {
        val numbers = ArrayList<ListNumber>()
        // The built list is only a work list sorted by start; every span is removed and set again
        // inside the builder.
        buildList<Pair<IntRange, ListMarginSpan?>> {
            for (line in includeLines) {
                add(line to null)
            }

            val sameList = spannable.getSpans(0, spannable.length, ListMarginSpan::class.java)
                .filter { span -> span.spanId == lineSpan.spanId }
            for (span in sameList) {
                val range = IntRange(spannable.getSpanStart(span), spannable.getSpanEnd(span))
                spannable.removeSpan(span)
                // lines that are already listed keep their entry
                val overlaps = any { (line, _) ->
                    line.first <= range.first && range.first <= line.last ||
                        line.first <= range.last && range.last <= line.last
                }
                if (!overlaps) {
                    add(range to span)
                }
            }

            if (size > 1) {
                sortWith(compareBy { entry -> entry.first.first })
            }

            for ((line, oldSpan) in this) {
                val level = when {
                    includeLines.contains(line) -> lineSpan.level
                    oldSpan == null -> 0
                    tabulate.contains(oldSpan) -> {
                        val changed = changeLevel(oldSpan.level)
                        if (changed in defaultRange) changed else oldSpan.level
                    }
                    else -> oldSpan.level
                }
                val listNumber = numbers.addListNumber(level)
                setSpanInRange(
                    spannable,
                    lineSpan.copy(level = listNumber.level, number = listNumber.number),
                    line,
                )
            }
        }
    }

    /**
     * Removes every TextMatchSpan between one character before and one character after the edited
     * range whose matchesText accepts its current text, and reports whether any was removed.
     */
    private fun removeEmptyLinkSpans(editable: Editable, position: Int, count: Int): Boolean {
        var removed = false
        for (span in editable.getSpans(position - 1, position + count + 1, TextMatchSpan::class.java)) {
            val spanText = editable.subSequence(editable.getSpanStart(span), editable.getSpanEnd(span)).toString()
            if (span.matchesText(spanText)) {
                editable.removeSpan(span)
                removed = true
            }
        }
        return removed
    }

    /**
     * Returns the span of the given type for the selection, merged with any such spans touching
     * it; an invalid target from styleTargetRange gives null. With no span found, creator supplies
     * a new one, or its null ends the call. Otherwise all found spans are removed and the first is
     * set again over their union with the target: a span over 0..4 and a selection over 4..6
     * become one span over 0..6.
     */
    private fun findOrCreateSpan(
        editable: Editable,
        spanType: Class<out MarkupSpan>,
        creator: () -> MarkupSpan? = { null },
    ): RangedSpan<MarkupSpan>? {
        val selection = getSelectionRange()
        val target = styleTargetRange(editable, selection, spanType)
        if (target.isInvalidRange()) {
            return null
        }

        // spans right next to the selection are merged unless a line break separates them
        val searchStart = (if (editable.getOrNull(selection.first - 1) != '\n') selection.first - 1 else selection.first)
            .coerceAtLeast(0)
        val searchEnd = (if (editable.getOrNull(selection.last + 1) != '\n') selection.last + 1 else selection.last)
            .coerceAtMost(editable.length)
        val spans = editable.getSpans(searchStart, searchEnd, spanType)
        var start = target.first
        var end = target.last.coerceAtMost(editable.length)
        if (spans.isEmpty()) {
            val span = creator() ?: return null
            setSpanExclusive(editable, span, start, end)
            return RangedSpan(span, start, end)
        }

        for (span in spans) {
            start = min(start, editable.getSpanStart(span))
            end = max(end, editable.getSpanEnd(span))
            editable.removeSpan(span)
        }
        val span = spans.first()
        setSpanExclusive(editable, span, start, end)
        return RangedSpan(span, start, end)
    }

    /**
     * Scans from startIndex for one of chars. Forward, it returns the index of the first match at
     * or after startIndex, or the text length. Backward, it steps off a match or the end first,
     * then returns the index just after the nearest earlier match, or 0. Example: in 'ab\ncd',
     * backward from 4 gives 3, forward from 4 gives 5, and backward from 2 gives 0.
     */
    private fun findLineBoundary(sequence: CharSequence, startIndex: Int, reversed: Boolean, vararg chars: Char): Int {
        var index = startIndex
        if (!reversed && index == sequence.length || reversed && index == 0) {
            return index
        }
        if (reversed && (index == sequence.length || sequence[index] in chars)) {
            index--
        }
        while ((reversed && index > 0 || !reversed && index < sequence.length) && sequence[index] !in chars) {
            if (reversed) {
                index--
            } else {
                index++
            }
        }
        return if (reversed && sequence[index] in chars) index + 1 else index
    }

    // a mention may span two words, e.g. a first and a last name
    private fun findMentionRange(sequence: CharSequence, anchorIndex: Int): IntRange {
        // Walks back word by word from the anchor, taking at most two words, or one when the
        // anchor is a space. It stops at a word starting with @, at a word not preceded by a
        // space, or at the text start; the end is the boundary after the anchor. Example: in
        // '@John Sm' with the anchor on 'm', the range is 0..8.
        val maxWords = if (sequence[anchorIndex] == ' ') 1 else 2
        var searchFrom = anchorIndex
        var words = 0
        var start: Int
        do {
            start = findLineBoundary(sequence, searchFrom, true, ' ', '\n')
            searchFrom = start - 1
            words++
            val startsWithAt = sequence.getOrNull(start) == '@'
            val precededBySpace = sequence.getOrNull(searchFrom) == ' '
        } while (start != 0 && precededBySpace && !startsWithAt && words < maxWords)
        val end = findLineBoundary(sequence, anchorIndex, false, ' ', '\n')
        return IntRange(start, end)
    }

    /**
     * An index outside the text counts as a boundary, so the text edges qualify.
     */
    private fun isBoundaryAt(sequence: CharSequence, index: Int, vararg symbols: Char): Boolean {
        val char = sequence.getOrNull(index)
        return char == null || char in symbols
    }

    /**
     * Returns the selection ordered as start to exclusive end, the convention of the range helpers
     * here; first == last is a bare caret. With no selection both bounds are -1.
     */
    private fun getSelectionRange(): IntRange {
        val start = selectionStart
        val end = selectionEnd
        return IntRange(min(start, end), max(start, end))
    }

    // quotes grow over the code blocks and whole lists they touch
    private fun styleTargetRange(editable: Editable, selection: IntRange, spanType: Class<out MarkupSpan>): IntRange {
        var blockStart = -1
        var blockEnd = -1
        if (spanType == QuoteSpan::class.java) {
            for (span in editable.getSpans(selection.first, selection.last, MarkupSpan::class.java)) {
                if (span is CodeBlockSpan) {
                    val spanStart = editable.getSpanStart(span)
                    blockStart = if (blockStart == -1) spanStart else min(blockStart, spanStart)
                    val spanEnd = editable.getSpanEnd(span)
                    blockEnd = if (blockEnd == -1) spanEnd else max(blockEnd, spanEnd)
                }
                if (span is ListMarginSpan) {
                    var current: ListMarginSpan? = span
                    do {
                        val spanStart = editable.getSpanStart(current)
                        blockStart = if (blockStart == -1) spanStart else min(blockStart, spanStart)
                        val before = blockStart - 1
                        current = editable.getSpans(before, before, ListMarginSpan::class.java).firstOrNull()
                    } while (current != null && current.spanId == span.spanId)

                    current = span
                    do {
                        val spanEnd = editable.getSpanEnd(current)
                        blockEnd = if (blockEnd == -1) spanEnd else max(blockEnd, spanEnd)
                        val after = blockEnd + 1
                        current = editable.getSpans(after, after, ListMarginSpan::class.java).firstOrNull()
                    } while (current != null && current.spanId == span.spanId)
                }
            }
        }

        return if (blockStart != -1 && blockEnd != -1) {
            trimRangeSymbols(
                editable,
                IntRange(min(selection.first, blockStart), max(selection.last, blockEnd)),
                ' ',
                '\n',
            )
        } else if (selection.isCollapsedRange()) {
            expandToLines(editable, selection.first)
        } else {
            trimRangeSymbols(editable, selection, ' ', '\n')
        }
    }

    /**
     * Explicit text and markup take priority over values derived from the editable; with neither,
     * empty values are sent. Exceptions from toMarkupEntries or from the callback are swallowed.
     */
    private fun notifyMarkupChanged(
        editable: Editable? = null,
        text: String? = null,
        markup: List<MarkupEntry>? = null,
    ) {
        runCatching {
            onMarkupChanged(
                text ?: editable?.toString() ?: "",
                markup ?: editable?.toMarkupEntries() ?: emptyList(),
            )
        }
    }

    /**
     * Swaps each item of the given lists for one made by factory with the same id, level, number
     * and bounds, turning numbered items into bulleted ones or back.
     */
    private fun convertSpansByIds(
        editable: Editable,
        idsToConvert: Collection<String>,
        factory: (String, Int, Int) -> ListMarginSpan,
    ) {
        val spans = editable.getSpans(0, editable.length, ListMarginSpan::class.java)
            .filter { span -> idsToConvert.contains(span.spanId) }
        for (span in spans) {
            val replacement = factory(span.spanId, span.level, span.number)
            val spanStart = editable.getSpanStart(span)
            val spanEnd = editable.getSpanEnd(span)
            editable.removeSpan(span)
            setSpanExclusive(editable, replacement, spanStart, spanEnd)
        }
    }

    /**
     * Returns the next zero-based number for an item at this level, given the items before it.
     * Level 0 continues after the last level-0 item. Level 1 continues only if a level-1 item
     * comes before the nearest level-0 one. Deeper levels continue only from an immediately
     * preceding item of the same level. Example: levels 0, 0, 1, 1, 0 are numbered 0, 1, 0, 1, 2.
     */
    private fun List<ListNumber>.nextListNumber(level: Int): Int {
        val previous = when (level) {
            0 -> lastOrNull { item -> item.level == 0 } ?: return 0
            1 -> {
                // nested items continue until the list returns to the top level
                var index = size - 1
                var item = getOrNull(index)
                while (item != null && item.level != level && item.level != 0) {
                    index--
                    item = getOrNull(index)
                }
                if (item == null || item.level != level) {
                    return 0
                }
                item
            }
            else -> {
                val item = lastOrNull()
                if (item == null || item.level != level) {
                    return 0
                }
                item
            }
        }
        return previous.number + 1
    }

    /**
     * Appends the item, numbered by default through nextListNumber, so later calls count it.
     */
    private fun MutableList<ListNumber>.addListNumber(level: Int, number: Int = nextListNumber(level)): ListNumber {
        val listNumber = ListNumber(number, level)
        add(listNumber)
        return listNumber
    }

    /**
     * Removes the span and puts back trimmed copies of its parts before and after the range,
     * returning those copies; mentions and links are dropped outright. A collapsed range at either
     * edge of the span leaves it untouched and returns nothing. Example: a span over 0..10 and a
     * range of 3..5 leave copies over 0..3 and 5..10.
     */
    private fun findUnrelatedSpans(spannable: Spannable, span: MarkupSpan, range: IntRange): List<MarkupSpan> {
        val spanStart = spannable.getSpanStart(span)
        val spanEnd = spannable.getSpanEnd(span)
        if (range.isCollapsedRange() && (spanStart == range.first || spanEnd == range.last)) {
            return emptyList()
        }

        spannable.removeSpan(span)
        // mentions and links are not restored outside the range
        if (span.style != MarkupStyle.MENTION && span.style != MarkupStyle.LINK) {
            val result = ArrayList<MarkupSpan>()
            if (spanStart < range.first) {
                val before = trimRangeSymbols(spannable, IntRange(spanStart, range.first), '\n', ' ')
                if (!before.isInvalidRange()) {
                    val copy = span.copy()
                    setSpanInRange(spannable, copy, before)
                    result.add(copy)
                }
            }
            if (spanEnd > range.last) {
                val after = trimRangeSymbols(spannable, IntRange(range.last, spanEnd), '\n', ' ')
                if (!after.isInvalidRange()) {
                    val copy = span.copy()
                    setSpanInRange(spannable, copy, after)
                    result.add(copy)
                }
            }
            return result
        }
        return emptyList()
    }

    private fun splitSpansOutsideRange(spannable: Spannable, spans: List<MarkupSpan>, range: IntRange): List<MarkupSpan> {
        // Callers get back only the new copies; findUnrelatedSpans has already detached the
        // original spans.
        val result = ArrayList<MarkupSpan>()
        for (span in spans) {
            result.addAll(findUnrelatedSpans(spannable, span, range))
        }
        return result
    }

    // puts the range on lines of its own, replacing adjacent spaces with the line breaks
    private fun ensureLineBreaks(editable: Editable, spanStart: Int, spanEnd: Int): IntRange {
        // Returns the range's new bounds. After the end, if the next character is not a line
        // break, the spaces there become one break, or a break is inserted when there are none.
        // Before the start, spaces likewise become one break and both bounds shift. Nothing is
        // added at the text's start or end. Example: 'ab cd' with range 3..5 becomes 'ab\ncd' with
        // range 3..5.
        var start = spanStart
        var end = spanEnd
        if (end < editable.length && editable.getOrNull(end) != '\n') {
            var spaces = 0
            while (true) {
                val index = end + spaces
                if (editable.getOrNull(index) != ' ') {
                    editable.replace(end, index, "\n", 0, 1)
                    break
                }
                spaces++
            }
        }
        if (start > 0) {
            val before = start - 1
            if (editable.getOrNull(before) != '\n') {
                var spaces = 0
                while (true) {
                    if (editable.getOrNull(before - spaces) != ' ') {
                        val from = start - spaces
                        editable.replace(from, start, "\n", 0, 1)
                        start = from + 1
                        end = end - spaces + 1
                        break
                    }
                    spaces++
                }
            }
        }
        return IntRange(start, end)
    }

    /**
     * Creates a zero counter for a level not seen yet and returns the level unchanged.
     */
    private fun SparseIntArray.ensureLevel(level: Int): Int {
        if (indexOfKey(level) >= 0) {
            return level
        }
        put(level, 0)
        return level
    }

    /**
     * For each span in the range that is a LineBackgroundSpanBase, stores the leading-margin spans
     * in the range whose bounds contain its own, including itself when it is one. Margin spans
     * outside the queried range are not considered.
     */
    private fun reapplyLeadingMargins(editable: Editable, rangeStart: Int, rangeEnd: Int) {
        val rangedSpans = editable.getSpans(rangeStart, rangeEnd, MarkupSpan::class.java)
            .map { span -> RangedSpan(span) }
        for (rangedSpan in rangedSpans) {
            val marginAware = rangedSpan.span as? LineBackgroundSpanBase ?: continue
            val margins = ArrayList<LeadingMarginSpan>()
            for (other in rangedSpans) {
                val candidate = other.span
                if (candidate is LeadingMarginSpan &&
                    rangedSpan.start(editable) >= other.start(editable) &&
                    rangedSpan.end(editable) <= other.end(editable)
                ) {
                    margins.add(candidate)
                }
            }
            marginAware.leadingMargins = margins
        }
    }

    /**
     * Each non-quote paragraph span in the range is removed and set again at the same bounds;
     * quotes are left as they are.
     */
    private fun removeBlockSpansInRange(editable: Editable, range: IntRange) {
        for (span in editable.getSpans(range.first, range.last, PlainMarkerSpan::class.java)) {
            if (span !is QuoteSpan) {
                reinsertSpan(editable, span)
            }
        }
    }

    /**
     * Clears conflicts for a span that is already set, using its own style and bounds and skipping
     * the span itself.
     */
    private fun applyStyleOverRange(editable: Editable, rangedSpan: RangedSpan<out MarkupSpan>) {
        applyStyleOverRange(
            editable,
            rangedSpan.span.style,
            rangedSpan.start(editable),
            rangedSpan.end(editable),
            rangedSpan.span,
        )
    }

    /**
     * For every other span overlapping the range, canCoexist is asked with the containment flags.
     * A span that may not stay is cut out of the range, and its outside parts are kept as copies.
     * Block spans allowed under a new quote are set again at their bounds.
     */
    private fun applyStyleOverRange(
        editable: Editable,
        style: MarkupStyle,
        styleStart: Int,
        styleEnd: Int,
        ignoreSpan: MarkupSpan? = null,
    ) {
        for (span in editable.getSpans(styleStart, styleEnd, MarkupSpan::class.java)) {
            if (span !== ignoreSpan) {
                val spanStart = editable.getSpanStart(span)
                val spanEnd = editable.getSpanEnd(span)
                val spanStyle = span.style
                val fullyInside = spanStart >= styleStart && spanEnd <= styleEnd
                val fullyMatching = spanStart == styleStart && spanEnd == styleEnd
                if (!canCoexist(style, spanStyle, fullyInside, fullyMatching)) {
                    findUnrelatedSpans(editable, span, IntRange(styleStart, styleEnd))
                } else if (style == MarkupStyle.QUOTE && isBlockStyle(span.style)) {
                    reinsertSpan(editable, span)
                }
            }
        }
    }

    // turns line breaks into spaces and collapses repeated spaces
    private fun joinLinesInRange(editable: Editable, range: IntRange): IntRange {
        // A run of two or more spaces before a visible character is cut down to one, and the end
        // and index move back. Example: 'a  \nb' over 0..5 becomes 'a b' and 0..3 is returned.
        // Spaces at the very end of the range are kept.
        var index = range.first
        var end = range.last
        var spaces = 0
        while (index < end) {
            val char = editable[index]
            when {
                // The length does not change and the index stays put, so the new space is counted
                // on the next pass.
                char == '\n' -> editable.replace(index, index + 1, " ")
                char == ' ' -> {
                    spaces++
                    index++
                }
                spaces > 1 -> {
                    editable.delete(index - spaces + 1, index)
                    spaces--
                    end -= spaces
                    index -= spaces
                    spaces = 0
                }
                else -> {
                    index++
                    spaces = 0
                }
            }
        }
        return IntRange(range.first, end)
    }

    /**
     * Grows existing spans of the type over the selection without creating one, since no creator
     * is passed. Paragraph spans are then put on lines of their own, and code or quote spans
     * trigger a re-measure.
     */
    private fun toggleSpanAtSelection(spanType: KClass<out MarkupSpan>) {
        val editable = text ?: return
        val rangedSpan = findOrCreateSpan(editable, spanType.java) ?: return
        val current = text ?: return

        applyStyleOverRange(current, rangedSpan)
        if (rangedSpan.span is PlainMarkerSpan) {
            ensureLineBreaks(current, rangedSpan.start(current), rangedSpan.end(current))
        }
        if (isCodeOrQuoteSpan(rangedSpan.span)) {
            scheduleSelectionRefresh()
        }
    }

    /**
     * Cuts the range out of every span of the style in it, keeping the parts outside.
     * reapplyAffectedSpans then renumbers lists and refreshes line height and margins.
     */
    private fun toggleStyleOverRange(style: MarkupStyle, range: IntRange) {
        val editable = text ?: return
        val matching = editable.getSpans(range.first, range.last, MarkupSpan::class.java)
            .filter { span -> span.style == style }
        if (matching.isEmpty()) {
            return
        }

        editWatcher.markSuppressed()
        val affectedSpans = ArrayList<MarkupSpan>()
        for (span in matching) {
            affectedSpans.add(span)
            affectedSpans.addAll(findUnrelatedSpans(editable, span, range))
        }
        reapplyAffectedSpans(editable, affectedSpans, range)
        editWatcher.unmarkSuppressed()
    }

    /**
     * Kinds of text change that EditWatcher.onTextChanged records and afterTextChanged handles.
     */
    private interface PendingChange

    /**
     * Pure deletion at position, handled by fixSpansAt.
     */
    private class PlainChange(val position: Int) : PendingChange

    /**
     * Pure insertion of count characters at position, handled by fixSpansOnInsert.
     */
    private class BlockChange(val position: Int, val count: Int) : PendingChange

    /**
     * Zero-based number of a list item within its level, as computed by nextListNumber.
     */
    private class ListNumber(val number: Int, val level: Int)

    // a span with its bounds, read lazily from the editable
    class RangedSpan<S : MarkupSpan>(
        val span: S,
        private var cachedStart: Int = -1,
        private var cachedEnd: Int = -1,
    ) {
        /**
         * Each bound is read on first use and cached, so later edits are not reflected. -1 marks a
         * bound not read yet, so a detached span is read again on every call.
         */
        fun end(editable: Editable): Int {
            if (cachedEnd == -1) {
                cachedEnd = editable.getSpanEnd(span)
            }
            return cachedEnd
        }

        fun range(editable: Editable): IntRange {
            return IntRange(start(editable), end(editable))
        }

        fun start(editable: Editable): Int {
            if (cachedStart == -1) {
                cachedStart = editable.getSpanStart(span)
            }
            return cachedStart
        }
    }

    /**
     * Existing text replaced by count characters at position, handled by fixSpansOnDelete.
     */
    private class InsertChange(val position: Int, val count: Int) : PendingChange

    /**
     * Adds the formatting and paste-link items to the text selection menu and routes their clicks
     * to the editing methods.
     */
    private inner class SelectionActionCallback : ActionMode.Callback {

        /**
         * Adds an always-visible item. On click it links the selection, or the word at the caret,
         * to the clipboard text, moves the caret to the selection's end and notifies onLinkAction.
         * If adding the item fails, nothing is shown.
         */
        private fun addPasteLinkItem(menu: Menu, obtainLink: () -> String) {
            addMenuItem(menu, R.id.action_paste_link, 0, R.string.action_paste_link).onSuccess { item ->
                item.setIcon(R.drawable.ic_link.tintedDrawable(context))
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setOnMenuItemClickListener {
                        setLink(obtainLink())
                        moveCursorToSelectionEnd()
                        onLinkAction()
                        true
                    }
            }
        }

        /**
         * Failures from menu.add come back as a failed Result instead of being thrown.
         */
        private fun addMenuItem(menu: Menu, itemId: Int, order: Int, titleRes: Int): Result<MenuItem> {
            return runCatching { menu.add(Menu.FIRST, itemId, order, titleRes) }
        }

        // offers to paste a link when the clipboard seems to hold one
        private fun addClipboardLinkItem(menu: Menu) {
            // No item is added without a clip. From API level S, the classifier's URL confidence
            // for the clip must exceed 0.8, with an exception counting as 0, and the text is read
            // only when the item is clicked. Earlier versions read the first item's text at once
            // and require the whole text to match urlPattern.
            val manager = ContextCompat.getSystemService(context, ClipboardManager::class.java)
            if (manager == null || !manager.hasPrimaryClip()) {
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val description: ClipDescription = manager.primaryClipDescription ?: return
                val score = runCatching { description.getConfidenceScore("url") }.getOrDefault(0f)
                if (score > 0.8f) {
                    addPasteLinkItem(menu) { readClipboardText(manager) }
                }
            } else {
                val clipText = manager.primaryClip?.getItemAt(0)?.text
                if (!clipText.isNullOrEmpty() && urlPattern.matcher(clipText).matches()) {
                    addPasteLinkItem(menu) { clipText.toString() }
                }
            }
        }

        private fun readClipboardText(manager: ClipboardManager): String {
            return manager.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        }

        /**
         * Clear formatting goes to removeFormatting and the style items go to toggleStyle; any
         * other item returns false, leaving it to the default handling.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.action_clear_formatting) {
                removeFormatting()
                return true
            }

            val style = when (item.itemId) {
                R.id.action_bold -> MarkupStyle.BOLD
                R.id.action_italic -> MarkupStyle.ITALIC
                R.id.action_underline -> MarkupStyle.UNDERLINE
                R.id.action_strikethrough -> MarkupStyle.STRIKE_THROUGH
                R.id.action_numbered_list -> MarkupStyle.NUMBERED_LIST
                R.id.action_bullet_list -> MarkupStyle.BULLET_LIST
                R.id.action_quote -> MarkupStyle.QUOTE
                R.id.action_inline_code -> MarkupStyle.INLINE_CODE
                R.id.action_code_block -> MarkupStyle.CODE_BLOCK
                else -> return false
            }
            toggleStyle(style)
            return true
        }

        /**
         * Returns true only if at least one item was added, because returning false cancels the
         * action mode.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val itemsSize = menu.size()
            addClipboardLinkItem(menu)
            addMenuItem(menu, R.id.action_bold, 90, R.string.action_bold)
            addMenuItem(menu, R.id.action_italic, 91, R.string.action_italic)
            addMenuItem(menu, R.id.action_underline, 92, R.string.action_underline)
            addMenuItem(menu, R.id.action_strikethrough, 93, R.string.action_strikethrough)
            addMenuItem(menu, R.id.action_numbered_list, 94, R.string.action_numbered_list)
            addMenuItem(menu, R.id.action_bullet_list, 95, R.string.action_bullet_list)
            addMenuItem(menu, R.id.action_quote, 96, R.string.action_quote)
            addMenuItem(menu, R.id.action_inline_code, 97, R.string.action_inline_code)
            addMenuItem(menu, R.id.action_code_block, 98, R.string.action_code_block)
            addMenuItem(menu, R.id.action_clear_formatting, 99, R.string.action_clear_formatting)
            return menu.size() > itemsSize
        }

        override fun onDestroyActionMode(mode: ActionMode) {
        }

        /**
         * false tells the framework the menu was not changed.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }
    }

    // collects edits while typing and fixes the spans once the text has changed
    private inner class EditWatcher : TextWatcher {
        /**
         * Set around programmatic edits and while queued adjustments run, so edits made then are
         * neither queued nor processed. unmarkSuppressed clears it outright, so nested mark and
         * unmark pairs do not count nesting.
         */
        private var suppressed = false
        /**
         * Changes in arrival order; each is removed once handled.
         */
        private val pendingChanges = ArrayList<PendingChange>(5)

        fun markSuppressed() {
            suppressed = true
        }

        /**
         * Handles queued changes in order with suppression on. The edits the adjustments make call
         * back into this watcher but are neither queued nor re-run over the list, and each entry
         * is dropped after its adjustment. The markup callback follows.
         */
        override fun afterTextChanged(editable: Editable) {
            if (suppressed) {
                return
            }

            val iterator = pendingChanges.iterator()
            suppressed = true
            while (iterator.hasNext()) {
                when (val change = iterator.next()) {
                    is BlockChange -> fixSpansOnInsert(editable, change.position, change.count)
                    is PlainChange -> fixSpansAt(editable, change.position)
                    is InsertChange -> fixSpansOnDelete(editable, change.position, change.count)
                }
                iterator.remove()
            }
            suppressed = false
            onMarkupEdited(editable)
            notifyMarkupChanged(editable)
        }

        override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        fun unmarkSuppressed() {
            suppressed = false
        }

        /**
         * Classifies the change as new text replacing old, a pure insertion or a pure deletion;
         * changes made while suppressed are ignored. start is the same position before and after
         * the change.
         */
        override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
            if (suppressed) {
                return
            }

            if (count > 0 && before > 0) {
                pendingChanges.add(InsertChange(start, count))
                return
            }
            if (count > 0) {
                pendingChanges.add(BlockChange(start, count))
                return
            }
            if (before > 0) {
                pendingChanges.add(PlainChange(start))
            }
        }
    }
}
