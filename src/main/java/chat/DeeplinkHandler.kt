package chat

import com.bluelinelabs.conductor.Router as i_2
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
// import base.replaceController  // with ChatSearchScreen, not in the build yet
import app.chat.id.ChatId
import app.chat.id.ScopedId
import chat.discussion.DiscussionDetailsScreen
import kotlin.reflect.KClass
import app.deeplink.Deeplink
// import app.chat.search.ChatSearchScreen  // not in the build yet

object DeeplinkHandler : DeeplinkNavigator {
    /**
     * Only these deeplink types are routed here, and navigate handles exactly these.
     */
    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(ScopedId::class /*, ChatId::class: ChatSearchScreen is not in the build yet */)

    override fun navigate(router: i_2, deeplink: Deeplink, animate: Boolean) {
        // ScopedId pushes onto the back stack, while ChatId replaces the top screen.
        when (deeplink) {
            is ScopedId -> router.pushController(DiscussionDetailsScreen(deeplink.id, deeplink.scopeUuid))
            // is ChatId -> router.replaceController(ChatSearchScreen(deeplink.chatId))  // not in the build yet
        }
    }
}
