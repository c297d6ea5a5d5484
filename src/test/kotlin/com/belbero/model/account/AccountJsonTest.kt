/*
 * Decodes an account and a profile with the app's createJson configuration. This shows that an
 * unknown key ("extra") is skipped and that unrecognised enum strings fall back to a default value
 * instead of failing the decode.
 */
package com.belbero.model.account

import app.json.joda.createJson
import com.belbero.model.bootstrap.Blocking
import com.belbero.model.bootstrap.Profile
import com.belbero.model.images.avatar.AvatarColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJsonTest {

    /**
     * Built once per test instance with the same configuration the app uses to read server
     * responses.
     */
    private val json = createJson()

    @Test
    fun accountWithOneUnnamedWorkspaceDecodesFromServerJson() {
        val account = json.decodeFromString<Account>(
            """
            {"id": 5, "email": "a@b.c", "created_at": "2026-01-02T10:00:00.000Z", "extra": 1,
             "workspaces": [{
               "profile": {"id": 77, "name": null, "avatar_color": "violet-ish", "status": "active"},
               "company": {"id": 3, "name": "Shop"},
               "unread_messages_count": 120
             }]}
            """
        )
        val workspace = account.workspaces.single()
        assertEquals(77L, workspace.profile.id)
        assertEquals(3L, workspace.company.id)
        // "violet-ish" matches no AvatarColor, so the decoder substitutes DEFAULT.
        assertEquals(AvatarColor.DEFAULT, workspace.profile.avatarColor)
        // 120 unread messages are capped in the label as "99+".
        assertEquals("99+", workspace.unreadText())
        // A null profile name is what makes hasUnsetName true here.
        assertTrue(account.hasUnsetName())
        assertFalse(account.hasUnsupportedEmail())
    }

    @Test
    fun profileBlockingReadsKnownAndUnknownReasons() {
        assertEquals(Blocking.NEED_PAY, json.decodeFromString<Profile>("""{"id": 1, "blocking": "need_pay"}""").blocking)
        // "need_pay" maps to NEED_PAY, while an unrecognised reason maps to UNKNOWN instead of
        // throwing.
        assertEquals(Blocking.UNKNOWN, json.decodeFromString<Profile>("""{"id": 1, "blocking": "suspended_by_x"}""").blocking)
    }
}
