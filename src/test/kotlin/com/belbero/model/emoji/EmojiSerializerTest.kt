/*
 * Checks Emoji's polymorphic decoding and the Joda DateTimeSerializer with plain Json.
 */
package com.belbero.model.emoji

import app.json.joda.DateTimeSerializer
import kotlinx.serialization.json.Json
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmojiSerializerTest {

    @Test
    fun objectWithUrlDecodesAsCustomAndOtherObjectsAsSystem() {
        // Only the second object has "url", and that field alone decides Custom over System.
        val emojis = Json.decodeFromString<List<Emoji>>(
            """[{"name":"smile","code":"1f604"},{"url":"/e/party.png","name":"party","code":":party:"}]"""
        )
        assertEquals(
            listOf(Emoji.System("smile", "1f604"), Emoji.Custom("/e/party.png", "party", ":party:")),
            emojis
        )
    }

    @Test
    fun dateTimeKeepsItsInstantAcrossOffsets() {
        val decoded = Json.decodeFromString(DateTimeSerializer, "\"2026-03-01T10:00:00.000+03:00\"")
        // 10:00 at +03:00 is 07:00 UTC, so the instant is kept. The zone assertion below shows the
        // result is moved into the default zone, not kept at +03:00.
        assertEquals(DateTime(2026, 3, 1, 7, 0, DateTimeZone.UTC).millis, decoded.millis)
        assertEquals(DateTimeZone.getDefault(), decoded.zone)
    }
}
