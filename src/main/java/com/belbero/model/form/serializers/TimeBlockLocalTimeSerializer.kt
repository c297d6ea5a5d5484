/*
 * Converts a LocalTime to and from a 24-hour hours:minutes string, using one pattern for both
 * directions.
 */
package com.belbero.model.form.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

object TimeBlockLocalTimeSerializer : KSerializer<LocalTime> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LocalTime", PrimitiveKind.STRING)
    private val format = DateTimeFormat.forPattern("HH:mm")

    override fun serialize(encoder: Encoder, value: LocalTime) {
        // The time is placed on today's date only so it can be printed. Only hours and minutes are
        // written, so 9:05:30 becomes 09:05 and the seconds are lost; parsing 09:05 gives
        // 09:05:00.
        val time = format.print(value.toDateTimeToday())
        encoder.encodeString(time)
    }

    override fun deserialize(decoder: Decoder): LocalTime {
        val time = decoder.decodeString()
        return format.parseLocalTime(time)
    }
}
