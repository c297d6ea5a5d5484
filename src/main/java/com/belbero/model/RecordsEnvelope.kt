/*
 * Serializable wrapper that holds a single payload of any type under the records key.
 */
package com.belbero.model

import kotlinx.serialization.Serializable

@Serializable
class RecordsEnvelope<T>(
    val records: T,
)
