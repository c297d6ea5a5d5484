/*
 * Converts a LocalDate to and from a string of year, month and day digits separated by hyphens,
 * using one pattern for both directions.
 */
package com.belbero.model.form.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

object DateBlockLocalDateSerializer : KSerializer<LocalDate> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LocalDate", PrimitiveKind.STRING)
    private val format = DateTimeFormat.forPattern("YYYY-MM-dd")

    override fun serialize(encoder: Encoder, value: LocalDate) {
        // The date becomes a start-of-day DateTime only so it can be printed; the pattern has no
        // time fields, so no time is written.
        val time = format.print(value.toDateTimeAtStartOfDay())
        encoder.encodeString(time)
    }

    override fun deserialize(decoder: Decoder): LocalDate {
        val time = decoder.decodeString()
        return format.parseLocalDate(time)
    }
}
