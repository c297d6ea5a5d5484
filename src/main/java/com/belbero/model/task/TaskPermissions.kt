/*
 * Holds a task's permissions as one serializable flag for full access.
 */
package com.belbero.model.task

import kotlinx.serialization.Serializable

@Serializable
class TaskPermissions(

    /**
     * Full access permission
     */
    val all: Boolean

)
