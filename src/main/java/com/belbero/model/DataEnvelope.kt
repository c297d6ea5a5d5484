/*
 * Wraps a payload of type T with optional metadata, null when absent.
 */
package com.belbero.model

import kotlinx.serialization.Serializable

@Serializable
class DataEnvelope<T>(
    val data: T,
    val meta: Meta? = null,
)
