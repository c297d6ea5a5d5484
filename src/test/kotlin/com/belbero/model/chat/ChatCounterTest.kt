/*
 * Decodes chat counters inside a DataEnvelope and checks asRead and asUnread. One counter carries
 * full read state and the other carries only its id, so the missing fields must have defaults.
 */
package com.belbero.model.chat

import app.json.joda.createJson
import com.belbero.model.DataEnvelope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatCounterTest {

    @Test
    fun countersFromServerAreMarkedReadUpToTheLastMessage() {
        val counters = createJson().decodeFromString<DataEnvelope<List<ChatCounter>>>(
            """{"data": [
                {"id": 1, "unread_message_counter": 4, "last_read_message_id": 10, "last_message_id": 14},
                {"id": 2}
            ]}"""
        ).data
        // 4 unread messages, read up to 10 of 14.
        val unread = counters[0]
        assertTrue(unread.isUnread)
        val read = unread.asRead()
        assertFalse(read.isUnread)
        // asRead moves lastReadMessageId to the last message id, 14.
        assertEquals(14L, read.lastReadMessageId)

        // The second counter has only an id; asUnread marks it unread while its count stays 0.
        val marked = counters[1].asUnread()
        assertTrue(marked.isUnread)
        assertEquals(0, marked.unreadMessageCount)
    }
}
