/*
 * Link span for editable text whose copies keep the URL, the preview flag and the UUID.
 */
package app.markup

import java.util.UUID

class EditableLinkSpan(
    link: String,
    preview: Boolean = true,
    uuid: UUID = UUID.randomUUID()
) : LinkSpan2(
    link = link,
    preview = preview,
    uuid = uuid
), TextMatchSpan {

    /**
     * Returns true only when the given text differs from the stored url, so text equal to the url
     * is not a match.
     */
    override fun matchesText(text: String) = text != url

    override fun copy() = EditableLinkSpan(
        link = url,
        preview = isPreview,
        uuid = uuid
    )

}
