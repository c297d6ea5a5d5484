/*
 * Message search filter kinds, serialized as the strings "files" and "links".
 */
package com.belbero.repository.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SearchFilter {

    @SerialName("files")
    FILES,

    @SerialName("links")
    LINKS,

}
