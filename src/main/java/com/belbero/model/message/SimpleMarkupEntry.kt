/*
 * Serializable markup span from start to end whose style falls back to UNKNOWN when absent.
 */
package com.belbero.model.message

import kotlinx.serialization.Serializable

@Serializable
data class SimpleMarkupEntry(
    override val start: Int,
    override val end: Int,
    override val style: MarkupStyle = MarkupStyle.UNKNOWN
) : MarkupEntry
