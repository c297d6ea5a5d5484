/*
 * Stores a Joda LocalTime in JSON as hours, minutes and seconds plus a zone offset, using one
 * formatter for both directions.
 */
package app.json.joda

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.joda.time.DateTime
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/**
 * A serializable object for org.joda.time.LocalTime class.
 */
object LocalTimeSerializer : KSerializer<LocalTime> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LocalTime", PrimitiveKind.STRING)

    /**
     * ZZ prints the offset with a colon, as in 14:30:00+02:00.
     */
    private val formatter: DateTimeFormatter = DateTimeFormat.forPattern("HH:mm:ssZZ")

    override fun deserialize(decoder: Decoder): LocalTime {
        val timeText = decoder.decodeString()
        // Joda's formatter returns the result in the default zone unless offset parsing is
        // enabled, so 14:30:00+02:00 read under a UTC default gives 12:30.
        return formatter.parseDateTime(timeText).toLocalTime()
    }

    override fun serialize(encoder: Encoder, value: LocalTime) {
        // The time is placed on today's date in the default zone, so the printed offset is that
        // zone's offset today.
        encoder.encodeString(
            formatter.print(value.toDateTimeToday())
        )
    }
}
