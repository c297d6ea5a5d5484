/*
 * Bundles a receipt with its payment flag and plan for serialization.
 */
package com.belbero.model.receipt

import com.belbero.model.bootstrap.Plan
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptData(val receipt: Receipt, val payed: Boolean, val plan: Plan)
