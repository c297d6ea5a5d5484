package app.message.jump

import app.results.AttachInfo

/** A screen result asking the chat screen underneath to scroll its list to [messageId]. */
data class JumpToMessageResult(val messageId: Long) : AttachInfo
