/*
 * Holds a nullable snooze end time, which needs a contextual DateTime serializer.
 */
package com.belbero.notification.settings.model.snooze

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class Snooze(
    @Contextual val until: DateTime?
)
