/*
 * Checks that the emoji history is kept for each user id read from IdTokenStore. A user with no
 * stored history sees the default list. Moving an emoji to the front reorders that list without
 * growing it. Switching to another id shows the defaults again. Both stores share one scope on the
 * IO dispatcher, and the test cancels it at the end.
 */
package app.emoji

import app.store.IdTokenStore
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.emoji.Emoji
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EmojiHistoryTest {

    @Test
    fun usedEmojiMovesToTheFrontOfTheCurrentUsersHistoryOnly() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // The SupervisorJob keeps a failure in one store's coroutine from cancelling the other
        // store's work on the shared scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val idTokens = IdTokenStore(context, Json, scope)
        val store = EmojiHistoryDataStore(scope, idTokens, EmojiHistoryStore(context, Json, scope))
        val fire = Emoji.System(":fire:", "\uD83D\uDD25")

        // A token has to be set before the first read, because the history is looked up by token
        // id, and id 5 has nothing stored yet.
        idTokens.updateData { IdToken(id = 5L, jwt = "a") }
        assertEquals(EmojiHistoryDataStore.defaultEmojis, store.currentData())

        // Re-using an emoji keeps it once, at the front.
        store.updateData { history -> listOf(fire) + (history - fire) }
        val history = store.currentData()
        assertEquals(fire, history.first())
        // The size stays equal to the defaults' size only because fire is already one of the
        // defaults, so removing it and prepending it is a pure reorder.
        assertEquals(EmojiHistoryDataStore.defaultEmojis.size, history.size)

        // Another user still sees the defaults.
        idTokens.updateData { IdToken(id = 6L, jwt = "b") }
        assertEquals(EmojiHistoryDataStore.defaultEmojis, store.currentData())
        scope.cancel()
    }
}
