/*
 * Wraps a Snooze so it serializes under a single snooze key.
 */
package com.belbero.notification.settings.model.request

import com.belbero.notification.settings.model.snooze.Snooze
import kotlinx.serialization.Serializable

@Serializable
class SnoozeRequest(
    private val snooze: Snooze,
)
