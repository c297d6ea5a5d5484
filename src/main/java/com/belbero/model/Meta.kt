/*
 * Metadata holding string page cursors and a total, which is -1 when missing.
 */
package com.belbero.model

import kotlinx.serialization.Serializable

@Serializable
class Meta(
    @JvmField
    val paginate: Paginate<String>? = null,
    @JvmField
    val total: Int = -1,
)
