/*
 * Converts Joda DateTime values to and from a JSON string, writing the ISO form with its offset
 * and reading it back in the device's default time zone.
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

/**
 * A serializable object for org.joda.time.DateTime class.
 */
object DateTimeSerializer : KSerializer<DateTime> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DateTime", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): DateTime {
        // The parsed instant is kept but moved to the default zone, so "10:00+00:00" read under a
        // +02:00 default becomes 12:00+02:00.
        return DateTime.parse(decoder.decodeString()).withZone(DateTimeZone.getDefault())
    }

    override fun serialize(encoder: Encoder, value: DateTime) {
        // Joda's toString gives ISO 8601 with the offset, which DateTime.parse in deserialize
        // reads back.
        encoder.encodeString(value.toString())
    }
}
