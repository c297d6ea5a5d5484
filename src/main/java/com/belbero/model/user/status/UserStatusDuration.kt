/*
 * Enumerates preset status lengths, each with a label string resource, and converts the chosen one
 * into an expiry time measured from the current clock.
 */
package com.belbero.model.user.status

import com.belbero.model.user.R
import app.phone.endOfDay
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
enum class UserStatusDuration(
    val titleRes: Int
) {
    @SerialName("no_expiration") NO_EXPIRATION(R.string.status_duration_no_expiration),
    @SerialName("30_minutes") THIRTY_MIN(R.string.status_duration_30_min),
    @SerialName("1_hour") ONE_HOUR(R.string.status_duration_1_hour),
    @SerialName("all_day") ALL_DAY(R.string.status_duration_all_day),
    @SerialName("custom") CUSTOM(R.string.status_duration_custom);

    /**
     * The custom argument matters only for CUSTOM; THIRTY_MIN called at 14:00 gives 14:30, and
     * NO_EXPIRATION gives null.
     */
    fun getExpireDateTime(custom: DateTime?): DateTime? = when (this) {
        NO_EXPIRATION -> null
        THIRTY_MIN -> DateTime.now().plusMinutes(30)
        ONE_HOUR -> DateTime.now().plusHours(1)
        ALL_DAY -> DateTime.now().endOfDay()
        CUSTOM -> custom
    }
}
