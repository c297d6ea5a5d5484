/*
 * Outgoing body with no content, reporting a length of zero bytes.
 */
package app.httpcore

import io.ktor.http.content.OutgoingContent

internal object EmptyContent : OutgoingContent.NoContent() {

    override val contentLength = 0L
    override fun toString(): String = "EmptyContent"
}
