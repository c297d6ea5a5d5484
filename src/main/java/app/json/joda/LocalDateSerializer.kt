/*
 * Stores a Joda LocalDate in JSON as a full date-time string at midnight UTC and reads such
 * strings back as a date. Both directions use UTC, so a date survives a round trip.
 */
package app.json.joda

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/**
 * A serializable object for org.joda.time.LocalDate class.
 */
object LocalDateSerializer : KSerializer<LocalDate> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LocalDate", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): LocalDate {
        // The date is taken after shifting to UTC, so a value at 23:00 with offset -02:00 becomes
        // 01:00 UTC and yields the next day.
        return DateTime.parse(decoder.decodeString())
            .withZone(DateTimeZone.UTC)
            .toLocalDate()
    }

    override fun serialize(encoder: Encoder, value: LocalDate) {
        // Midnight in the default zone is relabelled as UTC with the same 00:00 fields, so the
        // string always reads midnight UTC.
        encoder.encodeString(value.toDateTimeAtStartOfDay()
            .withZoneRetainFields(DateTimeZone.UTC)
            .toString()
        )
    }
}
