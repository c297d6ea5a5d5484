/*
 * Suspends until a pinned message id arrives under a fixed tag.
 */
package app.pinned

import app.results.ScreenResults

internal suspend fun ScreenResults.readPinnedMessageId(): Long? = awaitResult("PINNED_MESSAGE_ID_TAG")
