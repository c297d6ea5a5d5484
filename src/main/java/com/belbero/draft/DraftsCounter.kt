/*
 * Serializes as a JSON object holding one data field of type Data.
 */
package com.belbero.draft

import kotlinx.serialization.Serializable

@Serializable
data class DraftsCounter(val data: Data)
