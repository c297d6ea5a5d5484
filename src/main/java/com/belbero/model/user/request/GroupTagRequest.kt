/*
 * Serializable tag payload whose id may be left null while the name is required.
 */
package com.belbero.model.user.request

import kotlinx.serialization.Serializable

@Serializable
class GroupTagRequest(
    @JvmField val id: Long? = null,
    @JvmField val name: String
)
