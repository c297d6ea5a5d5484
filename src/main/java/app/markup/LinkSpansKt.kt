/*
 * Helpers to copy a link span with changed fields while keeping its concrete type, and to choose a
 * link span type from the visible text.
 */
package app.markup

import java.util.UUID

fun LinkSpan2.copyWith(
	link: String = this.url,
	preview: Boolean = this.isPreview,
	uuid: UUID = this.uuid
) = when (this) {
	is EditableLinkSpan -> EditableLinkSpan(link, preview, uuid) as LinkSpan2
	is LinkSpan -> LinkSpan(link, preview, uuid) as LinkSpan2
	else -> error("Unknown link span type: $this")
}

fun create(link: String, spannedText: String, preview: Boolean = true) = when {
	spannedText.startsWith("http://").or(spannedText.startsWith("https://")) -> EditableLinkSpan(link, preview)
	else -> LinkSpan(link, preview)
} as LinkSpan2
