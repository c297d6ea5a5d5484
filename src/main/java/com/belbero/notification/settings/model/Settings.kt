/*
 * Bundles notification state, schedule and an optional snooze time into one serializable value,
 * and because every field has a default, missing fields still decode.
 */
package com.belbero.notification.settings.model

import com.belbero.notification.settings.model.schedule.Schedule
import com.belbero.notification.settings.model.state.State
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Snooze can only be serialized if the format's module registers a contextual DateTime serializer.
 */
@Serializable
data class Settings(
    val state: State = State(),
    val schedule: Schedule = Schedule(),
    @Contextual val snooze: DateTime? = null,
)
