/*
 * Plain link span whose copy keeps the URL, the preview flag and the same UUID as the original.
 */
package app.markup

import java.util.UUID

class LinkSpan(
    link: String,
    preview: Boolean = true,
    uuid: UUID = UUID.randomUUID()
) : LinkSpan2(
    link = link,
    preview = preview,
    uuid = uuid
) {

    override fun copy() = LinkSpan(
        link = url,
        preview = isPreview,
        uuid = uuid
    )

}
