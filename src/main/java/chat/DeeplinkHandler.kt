package chat

import com.bluelinelabs.conductor.Router
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import app.chat.id.ChatId
import app.chat.id.ScopedId
import chat.discussion.DiscussionDetailsScreen
import kotlin.reflect.KClass
import app.deeplink.Deeplink
import app.chat.search.ChatSearchScreen

object DeeplinkHandler : DeeplinkNavigator {
    /**
     * Only these deeplink types are routed here, and navigate handles exactly these.
     */
    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(ScopedId::class, ChatId::class)

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Both push onto the back stack: the chat stays under its search, which hands it the found message.
        when (deeplink) {
            is ScopedId -> router.pushController(DiscussionDetailsScreen(deeplink.id, deeplink.scopeUuid))
            is ChatId -> router.pushController(ChatSearchScreen(deeplink.chatId))
        }
    }
}
