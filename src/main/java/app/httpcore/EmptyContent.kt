package app.httpcore

import content.Content

/**
 * A single shared body with zero length and no content to send.
 */
internal object EmptyContent : Content.NoBody() {

    override val contentLength = 0L
    override fun toString(): String = "EmptyContent"
}
