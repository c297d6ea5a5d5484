/*
 * Wraps a Schedule so it serializes as an object with a single schedule key.
 */
package com.belbero.notification.settings.model.request

import com.belbero.notification.settings.model.schedule.Schedule
import kotlinx.serialization.Serializable

@Serializable
class ScheduleRequest(
    private val schedule: Schedule,
)
