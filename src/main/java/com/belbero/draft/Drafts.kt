/*
 * Reads drafts from the JSON key "data" and behaves as that list through delegation.
 */
package com.belbero.draft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Drafts(

    @SerialName("data")
    val drafts: List<Draft>

) : List<Draft> by drafts
