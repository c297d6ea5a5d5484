/*
 * Marker interface for chat mentions, decoded from JSON by MentionSerializer.
 */
package com.belbero.model.chat

import kotlinx.serialization.Serializable

@Serializable(with = MentionSerializer::class)
interface Mention
