/*
 * Turns "chats" scheme URIs into chat deeplinks and carries those deeplinks into Conductor
 * navigation. parseDeeplink chooses a call, thread, plain chat, user or fallback route from the
 * URI path and query. navigate pushes the matching screen, and fetchUserId maps a deeplink to the
 * entity id whose owner is looked up. The object keeps no state, so its methods can be called in
 * any order.
 */
package app.chat.interaction

import android.net.Uri
import app.deeplink.Deeplink
import app.deeplink.DeeplinkGroup
import app.deeplink.DeeplinkResolver
import co.quateto.messenger.ChatScreen
import com.bluelinelabs.conductor.Router
import deeplink.Deeplink as ChatDeeplink
import deeplink.ChatScopeDeeplink
import deeplink.EditScheduledDeeplink
import deeplink.PlainChatDeeplink
import deeplink.ThreadChatDeeplink
import app.model.InitialRoute
import app.model.ItemCategory
import app.parcel.UserKeyParcel
import app.phone.hasLongValue
import app.phone.isLongDefined
import app.pinned.PinnedMessagesScreen
import app.navigation.DeeplinkNavigator
import app.navigation.popTo
import app.navigation.pushController
import app.navigation.pushScreen
import chats.ChatKey
import com.belbero.repository.account.UserIdFetcher
import kotlin.reflect.KClass

internal object ChatDeeplinkHandler : DeeplinkNavigator, DeeplinkResolver {
    override fun navigate(
        router: Router,
        deeplink: Deeplink,
        animate: Boolean
    ) {
        // Deeplink types without a branch below cause no navigation.
        when (deeplink) {
            is ChatDeeplink -> {
                // popToRoot clears everything above the root first, so the chat is pushed directly
                // on top of it.
                if (deeplink.dropHistory) {
                    router.popToRoot()
                }
                if (animate) {
                    router.pushScreen(ChatScreen(deeplink))
                } else {
                    // Non-animated push
                    router.pushController(ChatScreen(deeplink))
                }
            }

            is ChatScopeDeeplink -> {
                router.pushScreen(PinnedMessagesScreen(deeplink.chatId, deeplink.scopeUuid))
            }

            is EditScheduledDeeplink -> {
                // When a ChatScreen for the same scheduled edit is found, the cast below assumes
                // it is now last in the backstack, and the draft opens there instead of a second
                // chat being stacked.
                val existing = router.popTo {
                    it is ChatScreen && it.matchesEditScheduled(deeplink)
                }
                if (existing) {
                    (router.backstack.last().controller as ChatScreen).openDraft(deeplink.draftId)
                } else {
                    val chatDeeplink = deeplink.toDeeplink()
                    // openDraft is called on the new screen before it is attached to the router.
                    val chatScreen = ChatScreen(chatDeeplink).apply {
                        openDraft(deeplink.draftId)
                    }
                    router.pushScreen(chatScreen)
                }
            }
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> {
        return arrayOf(
            PlainChatDeeplink::class, ThreadChatDeeplink::class,
            ChatScopeDeeplink::class, EditScheduledDeeplink::class
        )
    }

    override fun getSchemes(): Array<String> {
        return arrayOf("chats")
    }

    override fun parseDeeplink(uri: Uri): Deeplink {
        // Call links carry the chat id in the second path segment, so segments ["chat", "42",
        // "call"] give 42, which is returned as a group with the chat's key. A non-numeric segment
        // falls through to normal parsing.
        if (uri.lastPathSegment == "call") {
            val chatId = uri.pathSegments
                .orEmpty()
                .drop(1)
                .firstOrNull()
                ?.toLongOrNull()

            if (chatId != null) {
                return DeeplinkGroup(
                    arrayOf(
                        PlainChatDeeplink(
                            chatId = chatId
                        ),
                        ChatKey(chatId)
                    )
                )
            }
        }

        // Missing or non-numeric values become -1, so ?thread_id=7 gives threadId 7 with the other
        // two values at -1.
        val threadid = uri.getQueryParameter("thread_id")
            ?.toLongOrNull() ?: -1
        val threadMessageId = uri.getQueryParameter("thread_message_id")
            ?.toLongOrNull() ?: -1
        val sidebarMessageId = uri.getQueryParameter("sidebar_message")?.toLongOrNull() ?: -1
        // Thread values take precedence over a chat id in the path.
        return if (threadid.hasLongValue() || threadMessageId.hasLongValue()) {
            ThreadChatDeeplink(
                threadId = threadid, threadMessageId = threadMessageId, initialMessageId = sidebarMessageId
            )
        } else {
            val chatId = uri.lastPathSegment?.toLongOrNull()
            val initialMessageId = uri.getQueryParameter("message")
                ?.toLongOrNull() ?: -1
            if (chatId.hasLongValue()) {
                PlainChatDeeplink(chatId = chatId!!, initialMessageId = initialMessageId)
            } else {
                // Without a usable chat id, a user_id query gives a UserKeyParcel, and anything
                // else falls back to the DISCUSSIONS route.
                val userId = uri.getQueryParameter("user_id")?.toLongOrNull()
                if (userId.hasLongValue()) {
                    UserKeyParcel(userId!!)
                } else {
                    InitialRoute(ItemCategory.DISCUSSIONS)
                }
            }
        }
    }

    /**
     * The order of the checks sets priority: a defined threadId beats chatId, and threadMessageId
     * counts only when threadId is not defined. A group answers with its first PlainChatDeeplink,
     * or with null when it holds none.
     */
    override fun fetchUserId(deeplink: Deeplink): Pair<Long, UserIdFetcher.EntityType>? {
        if (deeplink is ThreadChatDeeplink && deeplink.threadId.isLongDefined())
            return deeplink.threadId to UserIdFetcher.EntityType.THREAD
        if (deeplink is PlainChatDeeplink && deeplink.chatId.isLongDefined())
            return deeplink.chatId to UserIdFetcher.EntityType.CHAT
        if (deeplink is ThreadChatDeeplink && deeplink.threadMessageId.isLongDefined())
            return deeplink.threadMessageId to UserIdFetcher.EntityType.THREAD_MESSAGE
        if (deeplink is DeeplinkGroup) {
            val plainLink = deeplink.deeplinks.firstNotNullOfOrNull { it as? PlainChatDeeplink }
            return (plainLink?.chatId ?: return null) to UserIdFetcher.EntityType.CHAT
        }
        return null
    }

}
