/*
 * Converts between Android spanned text and the message model's markup entries in both directions,
 * and renders message text into a TextView. toMarkupEntries walks the MarkupSpan objects on a
 * Spanned and turns each into an entry, folding list-item spans that share a span id into one list
 * entry through buildListEntry. applyMarkup goes the other way: it builds every span from the
 * entries first, then gives line-background spans the leading-margin spans that enclose them, sets
 * the spans, and optionally tags email and phone matches as contact spans. renderText chooses
 * between plain text, contact spans only, and full markup. linkifyRange adds or refreshes link
 * spans for URLs found in part of a text.
 */
package app.markup

import android.content.Context
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.LeadingMarginSpan
import android.util.TypedValue
import android.widget.TextView
import androidx.core.util.PatternsCompat
import app.text.markup.BulletListSpan
import app.text.markup.ListMarginSpan
import app.text.markup.NumberedListSpan
import com.belbero.model.message.LinkAttributes
import com.belbero.model.message.LinkMarkupEntry
import com.belbero.model.message.ListAttributes
import com.belbero.model.message.ListFormattingEntryItem
import com.belbero.model.message.ListMarkupEntry
import com.belbero.model.message.MarkupEntry
import com.belbero.model.message.MarkupMentionType
import com.belbero.model.message.MarkupStyle
import com.belbero.model.message.MentionAttributes
import com.belbero.model.message.MentionMarkupEntry
import com.belbero.model.message.Message
import com.belbero.model.message.SimpleMarkupEntry
import com.belbero.model.message.SpecialMention
import java.util.Deque
import java.util.LinkedList
import java.util.UUID
import java.util.regex.Pattern

val urlPattern: Pattern = Pattern.compile(
        "(?<!\\S)(https?:\\/\\/)?([-a-zA-Z0-9]{1,63}\\.)+([a-zA-Z]{2,63})(\\/[-a-zA-Z0-9@:%_\\+.~#?&\\/=]*)?(?=[\\s.,]|\$)"
)

/**
 * Matches numbers that start with +7 or 8 and continue with ten digits in groups of 3-3-2-2, with
 * optional separators between groups. For example, "+7 (900) 000-00-00" matches: "+7", space, "(",
 * "900", ")", space, "000", "-", "00", "-", "00".
 */
private val phonePattern = Pattern.compile("(\\+7|8) ?[(-]?\\d{3}[)-]?\\s?[ -]?\\d{3}[ -]?\\d{2}[ -]?\\d{2}")

/**
 * Entries come out in the order getSpans returns the spans, so list items are only merged when
 * items of the same list are next to each other in that order. A mention span of a kind the checks
 * below do not recognize produces no entry.
 */
fun Spanned.toMarkupEntries(): List<MarkupEntry> {
    val spans = getSpans(0, length, MarkupSpan::class.java)
    if (spans.isEmpty()) {
        return emptyList()
    }

    val res = mutableListOf<MarkupEntry>()
    // A queue is used so buildListEntry can take the following list items off it, which keeps the
    // main loop from turning them into entries a second time.
    val spansQueue = LinkedList<MarkupSpan>().also { it.addAll(spans) }

    do {
        // The emptiness check above guarantees at least one element, so the first pop cannot fail.
        val span = spansQueue.pop()
        val spanStart = getSpanStart(span)
        val spanEnd = getSpanEnd(span)

        when (span.style) {
            MarkupStyle.BOLD -> res.add(SimpleMarkupEntry(spanStart, spanEnd, MarkupStyle.BOLD))
            MarkupStyle.ITALIC -> res.add(SimpleMarkupEntry(spanStart, spanEnd, MarkupStyle.ITALIC))
            MarkupStyle.STRIKE_THROUGH -> res.add(SimpleMarkupEntry(spanStart, spanEnd, MarkupStyle.STRIKE_THROUGH))
            MarkupStyle.UNDERLINE -> res.add(SimpleMarkupEntry(spanStart, spanEnd, MarkupStyle.UNDERLINE))
            MarkupStyle.LINK -> {
                // The cast assumes every span with LINK style is a LinkSpan2; any other class here
                // throws ClassCastException.
                span as LinkSpan2
                val url = span.url
                val isPreview = span.isPreview

                res.add(LinkMarkupEntry(
                        start = spanStart,
                        end = spanEnd,
                        style = MarkupStyle.LINK,
                        attributes = LinkAttributes(url, null, preview = isPreview),
                ))
            }
            MarkupStyle.NUMBERED_LIST,
            MarkupStyle.BULLET_LIST -> {
                span as ListMarginSpan
                // buildListEntry may pop several more spans, so the loop condition is checked
                // against the shortened queue.
                res.add(this.buildListEntry(spansQueue, span, spanStart, spanEnd))
            }
            MarkupStyle.QUOTE -> res.add(SimpleMarkupEntry(spanStart, spanEnd, MarkupStyle.QUOTE))
            MarkupStyle.INLINE_CODE -> res.add(SimpleMarkupEntry(spanStart, spanEnd, MarkupStyle.INLINE_CODE))
            MarkupStyle.CODE_BLOCK -> res.add(SimpleMarkupEntry(spanStart, spanEnd, MarkupStyle.CODE_BLOCK))
            MarkupStyle.MENTION -> {
                var attributes: MentionAttributes? = null

                // The first branch that matches wins, so a span that matches more than one check
                // takes the earliest branch's type. Special mentions carry no real id and get 0.
                when {
                    span is UserMentionSpan -> {
                        attributes = MentionAttributes(
                                id = span.userId,
                                type = MarkupMentionType.USER
                        )
                    }
                    span is TagMentionSpan -> {
                        attributes = MentionAttributes(
                                id = span.tagId,
                                type = MarkupMentionType.GROUP
                        )
                    }
                    span is MentionSpan -> {
                        attributes = MentionAttributes(
                                id = span.chatId,
                                type = MarkupMentionType.CHAT
                        )
                    }
                    span is SpecialMentionSpan && span.specialMention is SpecialMention.All -> {
                        attributes = MentionAttributes(
                                id = 0,
                                type = MarkupMentionType.ALL
                        )
                    }
                    span is SpecialMentionSpan && span.specialMention is SpecialMention.Here -> {
                        attributes = MentionAttributes(
                                id = 0,
                                type = MarkupMentionType.HERE
                        )
                    }
                }

                // When no branch matched, attributes stays null and the span is dropped.
                attributes?.let {
                    res.add(MentionMarkupEntry(
                            start = spanStart,
                            end = spanEnd,
                            style = MarkupStyle.MENTION,
                            attributes = attributes
                    ))
                }
            }
            MarkupStyle.UNKNOWN -> { }
        }
    } while (spansQueue.peek() != null)

    return res
}

/**
 * Builds one list entry from the given span and every span at the head of the queue that is a
 * ListMarginSpan with the same spanId, stopping at the first one that is not. For example, items
 * at 0..5 and 6..12 with the same id give a list entry covering 0..12 with two items. If another
 * span sits between them in the queue, they become two separate entries.
 */
private fun Spanned.buildListEntry(
        spansQueue: Deque<MarkupSpan>,
        span: ListMarginSpan,
        spanStart: Int,
        spanEnd: Int
): ListMarkupEntry {
    var listStart = spanStart
    var listEnd = spanEnd

    val listSpans = mutableListOf(
            ListFormattingEntryItem(
                    start = spanStart,
                    end = spanEnd,
                    level = span.level,
                    order = span.number
            )
    )
    do {
        // Following items of the same list share the span id
        val nextSpan = spansQueue.peek().takeIf {
            // On an empty deque peek returns null, takeIf passes the null through, and the loop
            // breaks.
            it is ListMarginSpan && it.spanId == span.spanId
        } as? ListMarginSpan ?: break
        // The span is popped only after the peek has matched, so a span that does not match stays
        // in the queue for the main loop.
        spansQueue.pop()

        val nextStart = this.getSpanStart(nextSpan)
        val nextEnd = this.getSpanEnd(nextSpan)

        val listItem = ListFormattingEntryItem(nextStart, nextEnd, nextSpan.level, nextSpan.number)
        listSpans.add(listItem)
        listStart = minOf(listStart, listItem.start)
        listEnd = maxOf(listEnd, listItem.end)
    } while (true)

    // The list style comes from the first span only; the items that follow are not checked for a
    // different style.
    val listStyle = if (span.style == MarkupStyle.NUMBERED_LIST) MarkupStyle.NUMBERED_LIST else MarkupStyle.BULLET_LIST

    return ListMarkupEntry(
            start = listStart,
            end = listEnd,
            style = listStyle,
            attributes = ListAttributes(listSpans)
    )
}

/**
 * Returns true if at least one URL was linked. Matching covers range.first up to but not including
 * range.last, because region takes an exclusive end. With Java's default opaque and anchoring
 * bounds, the region edges act as text edges for the lookarounds and for $. runCatching swallows
 * any exception, such as a region outside the text, and returns whatever hasLinks held at that
 * moment.
 */
fun Spannable.linkifyRange(range: IntRange): Boolean {
    val matcher = urlPattern.matcher(this)
    var hasLinks = false

    runCatching {
        matcher.region(range.first, range.last)

        while (matcher.find()) {
            val url = matcher.group()
            val urlStart = matcher.start()

            // Only the first LinkSpan2 overlapping the match is taken. It is removed and replaced
            // by its copyWith result carrying the new url, or by a fresh span from create when
            // copyWith returns null.
            val existingSpan = getSpans(urlStart, urlStart + url.length, LinkSpan2::class.java).firstOrNull()
            existingSpan?.let { this.removeSpan(existingSpan) }

            val linkSpan = if (existingSpan != null) {
                existingSpan.copyWith(
                        link = url
                ) ?: create(
                        link = url,
                        spannedText = url
                )
            } else {
                create(
                        link = url,
                        spannedText = url
                )
            }

            setSpan(linkSpan, urlStart, urlStart + url.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            hasLinks = true
        }
    }

    return hasLinks
}

/**
 * A comparator that puts QUOTE entries before all others and treats every other pair as equal.
 * Because sortedWith is stable, the other entries keep their original relative order.
 */
private fun compareQuotesFirst(first: MarkupEntry, second: MarkupEntry): Int {
    when {
        first.style == MarkupStyle.QUOTE && second.style == MarkupStyle.QUOTE -> return 0
        first.style == MarkupStyle.QUOTE -> return -1
        second.style == MarkupStyle.QUOTE -> return 1
    }

    return 0
}

/**
 * Adds the spans to this Spannable in place and returns the same object. All spans are collected
 * before any is set, so the margin step below can see every span's range.
 */
fun Spannable.applyMarkup(context: Context, paint: Paint, markup: List<MarkupEntry>, currentUserId: Long, parseLocalEntries: Boolean = false): Spannable {
    val spanned = this
    val markupSorted = markup.sortedWith(::compareQuotesFirst)

    val markupSpans = mutableListOf<Pair<IntRange, MarkupSpan>>()

    markupSorted.forEach {
        val maxLength = length

        // Empty entries and entries that reach past the text are skipped. An entry with start
        // greater than end passes this check but is filtered out by the guard before setSpan.
        if (it.start == it.end || it.start >= maxLength || it.end > maxLength) {
            return@forEach
        }

        when (it.style) {
            MarkupStyle.BOLD -> markupSpans.add(IntRange(it.start, it.end) to BoldMarkupSpan())
            MarkupStyle.ITALIC -> markupSpans.add(IntRange(it.start, it.end) to ItalicSpan())
            MarkupStyle.STRIKE_THROUGH -> markupSpans.add(IntRange(it.start, it.end) to StrikethroughMarkupSpan())
            MarkupStyle.UNDERLINE -> markupSpans.add(IntRange(it.start, it.end) to UnderlineMarkupSpan())
            // When the entry has no preview flag, the link span is created with preview set to
            // true.
            MarkupStyle.LINK -> {
                it as LinkMarkupEntry
                markupSpans.add(
                        IntRange(it.start, it.end) to create(
                                link = it.attributes.url,
                                spannedText = spanned.subSequence(it.start, it.end).toString(),
                                preview = it.attributes.preview ?: true
                        )
                )
            }
            MarkupStyle.NUMBERED_LIST,
            MarkupStyle.BULLET_LIST -> {
                // The marker text's width under the given paint becomes the emSize shared by every
                // item of this list.
                val width = paint.measureText(
                        if (it.style == MarkupStyle.NUMBERED_LIST) {
                            NumberedListSpan.marker
                        } else {
                            BulletListSpan.defaultBullet
                        }
                ).toInt()

                // A new id per list entry gives all of its items the same spanId, which is what
                // buildListEntry uses to group them back into one entry.
                val id = UUID.randomUUID().toString()
                it as ListMarkupEntry
                for (item in it.attributes.items) {
                    // Empty items get no span, but the other items of the same list are still
                    // added.
                    if (item.start == item.end) continue
                    val listSpan: ListMarginSpan = if (it.style == MarkupStyle.NUMBERED_LIST) {
                        NumberedListSpan(
                                emSize = width,
                                spanId = id,
                                level = item.level,
                                number = item.order
                        )
                    } else {
                        BulletListSpan(
                                emSize = width,
                                spanId = id,
                                level = item.level,
                                number = item.order
                        )
                    }
                    markupSpans.add(IntRange(item.start, item.end) to listSpan)
                }
            }
            MarkupStyle.QUOTE -> markupSpans.add(IntRange(it.start, it.end) to QuoteSpan(context))
            MarkupStyle.INLINE_CODE -> markupSpans.add(IntRange(it.start, it.end) to InlineCodeSpan(context))
            MarkupStyle.CODE_BLOCK -> markupSpans.add(IntRange(it.start, it.end) to CodeBlockSpan(context))
            MarkupStyle.MENTION -> {
                it as MentionMarkupEntry

                val type = it.attributes.type

                val span = this@applyMarkup.subSequence(it.start, it.end).toString()

                val mentionSpan = when (type) {
                    MarkupMentionType.USER -> {
                        // The third argument is whether the mentioned id equals currentUserId.
                        UserMentionSpan(context, it.attributes.id, it.attributes.id == currentUserId, span)
                    }
                    MarkupMentionType.GROUP -> {
                        TagMentionSpan(context, it.attributes.id, span)
                    }
                    MarkupMentionType.CHAT -> {
                        MentionSpan(context, it.attributes.id, span)
                    }
                    MarkupMentionType.ALL -> {
                        SpecialMentionSpan(context, SpecialMention.All, span)
                    }
                    MarkupMentionType.HERE -> {
                        SpecialMentionSpan(context, SpecialMention.Here, span)
                    }
                    else -> null
                }

                // Mention types outside the five handled above get no span.
                mentionSpan?.let { mention -> markupSpans.add(IntRange(it.start, it.end) to mention) }
            }
            MarkupStyle.UNKNOWN -> {}
        }
    }

    // Спанам с фоном строки передаём отступы всех спанов с отступом, внутри которых они находятся
    markupSpans.forEach { (range, span) ->
        if (span is LineBackgroundSpanBase) {
            // Collects every LeadingMarginSpan whose range contains this span's range, including
            // the span itself if it is also a margin span. For example, a background span at
            // 10..20 gets the margin of a span at 0..50 but not the margin of one at 15..60.
            val margins = markupSpans
                    .mapNotNull { (r, s) -> (s as? LeadingMarginSpan)?.takeIf { range.first >= r.first && range.last <= r.last } }
            span.leadingMargins = margins
        }
        // The range's last value is passed to setSpan as the exclusive end, so only non-empty
        // ranges within the text are set.
        if (range.last <= length && range.first < length && range.first >= 0 && range.last >= 0 && range.last > range.first) {
            spanned.setSpan(span, range.first, range.last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // Contact spans are added after the markup spans, and they skip matches that touch link,
    // mention, quote or code entries.
    if (parseLocalEntries) {
        addPatternSpans(PatternsCompat.EMAIL_ADDRESS, markup, ContactType.EMAIL)
        addPatternSpans(phonePattern, markup, ContactType.PHONE)
    }

    return spanned
}

/**
 * If the message text is null or blank, the TextView is left unchanged.
 */
fun TextView.renderMessage(message: Message, currentUserId: Long, parseLocalEntries: Boolean) {
    val text = message.text?.takeIf { it.isNotBlank() } ?: return
    renderText(text, message.markup, currentUserId, parseLocalEntries)
}

/**
 * With no markup, the text is set as plain text, or with contact spans only when parseLocalEntries
 * is set. Otherwise the full markup is applied, and the text size is reset once the posted task
 * runs.
 */
fun TextView.renderText(text: String, markup: List<MarkupEntry>, currentUserId: Long, parseLocalEntries: Boolean) {
    if (markup.isEmpty()) {
        if (!parseLocalEntries) {
            this.text = text
        } else {
            val spannable = SpannableStringBuilder()

            spannable.append(text)

            // The markup list is empty here, so the overlap check in addPatternSpans never skips a
            // match.
            spannable.addPatternSpans(PatternsCompat.EMAIL_ADDRESS, markup, ContactType.EMAIL)
            spannable.addPatternSpans(phonePattern, markup, ContactType.PHONE)

            this.setText(SpannedString(spannable), TextView.BufferType.SPANNABLE)
        }
        return
    }

    this.setText(
            SpannableString(text).applyMarkup(context, paint, markup, currentUserId, parseLocalEntries),
            TextView.BufferType.SPANNABLE
    )
    // The size is read now so that the posted task restores this exact value even if the size
    // changes before it runs.
    val futureTextSize = textSize

    post { refreshTextSize(futureTextSize) }
}

/**
 * Both sizes are in pixels, so textSize, which is in pixels, is restored without any unit
 * conversion.
 */
private fun TextView.refreshTextSize(futureTextSize: Float) {
    // Sets a slightly different size first so that the desired size set afterwards is applied again
    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, futureTextSize + 1f)
    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, futureTextSize)
}

/**
 * Adds a ContactSpan of the given type to each pattern match, unless the match overlaps an entry
 * of a style that already handles its own text.
 */
private fun Spannable.addPatternSpans(
        pattern: Pattern,
        markup: List<MarkupEntry>,
        type: ContactType
) {
    val matcher = pattern.matcher(this)

    while (matcher.find()) {
        val matchedText = matcher.group()
        val start = matcher.start()

        // Both bounds are inclusive, so touching counts as overlapping. For example, a mention at
        // 10..15 and a five-character match starting at 15 give 15 <= 15 and 10 <= 20, so the
        // match is skipped.
        val matchesSkippedSpan = markup.any { start <= it.end && it.start <= start + matchedText.length && (it.style == MarkupStyle.LINK || it.style == MarkupStyle.MENTION || it.style == MarkupStyle.QUOTE || it.style == MarkupStyle.CODE_BLOCK || it.style == MarkupStyle.INLINE_CODE) }

        if (matchesSkippedSpan) continue

        this.setSpan(
                ContactSpan(matchedText, type),
                start, start + matchedText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
}
