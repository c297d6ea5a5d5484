/*
 * Wires the chat feature into Koin: singletons for deeplink handling, event bridges, outgoing
 * messages, drafts and message caches, plus factories that build chat and pinned-message view
 * models from services held in a per-chat scope found by its UUID. createMessagesDataSource picks
 * the data source variant from the chat parameters. lazyThreadViewModel creates the scope right
 * away, resolves the pinned view model on first access and ties its destroy to the screen's
 * lifecycle.
 */
package app.chat.interaction

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import app.datastore2.DataStoreRegistry
import app.drafts.attach.DraftAttachHandler
import app.links.LinkRouter
import app.messenger.component.ActionsComponent
import app.messenger.component.ChatState
import app.messenger.component.MessageActions
import app.messenger.component.ChatStateComponent
import app.messenger.component.PinnedChatView
import app.messenger.component.VideoCallTracker
import app.messenger.component.createChatScope
import app.messenger.component.findChatScope
import app.messenger.component.provideAttachmentComponent
import app.messenger.component.provideChatStateComponent
import app.messenger.component.provideDraftComponent
import app.messenger.component.provideMessageComposer
import app.messenger.component.provideScheduledComponent
import app.messenger.component.provideThreadComponent
import messenger.repository.MessagesDataSource
import messenger.repository.ThreadMessagesDataSource
import com.bluelinelabs.conductor.Controller
import deeplink.Deeplink
import deeplink.PlainChatDeeplink
import deeplink.ThreadChatDeeplink
import deeplink.ToggleableBase
import app.notification2.ChatNotificationBridge
import app.pinned.PinnedMessagesViewModel
import app.navigation.BaseScreen
import app.navigation.DeeplinkNavigator
import app.sender.NewMessageSender
import app.sender.OutboxQueue
import bridge.Bridge
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isThreadChat
import com.belbero.model.message.Message
import com.belbero.socket.model.MessageEventPayload
import datastore.draft.DraftDataStore
import kotlinx.coroutines.Job
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * A ThreadChat gets the thread variant, which also receives the thread state component. The cast
 * depends on isThreadChat being true only for ChatParameters.ThreadChat, and the two constructors
 * take their arguments in different orders.
 */
fun createMessagesDataSource(
    viewModelJob: Job,
    chatParameters: ChatParameters,
    initialMessageId: Long,
    threadComponent: ChatState,
    chatComponent: PinnedChatView,
    actionsComponent: ActionsComponent,
): MessagesDataSource {
    if (chatParameters.isThreadChat()) {
        return ThreadMessagesDataSource(
            viewModelJob,
            chatComponent,
            actionsComponent,
            initialMessageId,
            chatParameters as ChatParameters.ThreadChat,
            threadComponent
        )
    }
    return MessagesDataSource(viewModelJob, initialMessageId, chatParameters, actionsComponent, chatComponent)
}

val ChatModule = module {

    // The "messenger" qualifier is reused for both the navigator and the bridge, but Koin keys
    // definitions by type and qualifier, so they stay separate.
    single<DeeplinkNavigator>(named("messenger")) { ChatDeeplinkHandler }
    single<Bridge>(named("messenger")) { MessageEventSync }
    single<Bridge>(named("chat_notification")) { ChatNotificationBridge() }
    // createdAtStart builds the sender as soon as Koin starts instead of on first request.
    single<OutboxQueue>(createdAtStart = true) { NewMessageSender() }

    // Expects a Deeplink as its one parameter. The !! throws when no chat scope with that
    // scopeUuid exists, so the scope must be created before the view model is requested.
    factory { (deeplink: Deeplink) ->
        val scope = findChatScope(scopeUuid = deeplink.scopeUuid)!!
        // With no else branch, this compiles only while these two types cover every Deeplink;
        // a new subtype needs its own branch.
        val chatParameters = when (deeplink) {
            is ThreadChatDeeplink -> ChatParameters.ThreadChat(
                deeplink.chatId,
                deeplink.threadId,
                deeplink.threadMessageId,
                deeplink.parentChatId
            )

            is PlainChatDeeplink -> ChatParameters.PlainChat(deeplink.chatId)
        }

        // The two bare scope.get() calls are resolved by the types of their constructor
        // parameters, from the chat scope rather than the root.
        ChatViewModel(
            chatParameters = chatParameters,
            sharedText = deeplink.sharedText,
            sharedUris = deeplink.sharedUris,
            initialMessageId = deeplink.initialMessageId,

            scope.provideDraftComponent(chatParameters),
            scope.provideThreadComponent(chatParameters),
            scope.get(),
            scope.provideMessageComposer(chatParameters),
            scope.provideAttachmentComponent(chatParameters),
            scope.provideChatStateComponent(chatParameters),
            scope.provideScheduledComponent(chatParameters),
            scope.get()
        )
    }

    // Parameters arrive as (chatId, scopeUuid), the same order lazyThreadViewModel passes them.
    // The chat scope must already exist or the !! throws.
    factory { (chatId: Long, scopeUuid: String) ->
        val scope = findChatScope(scopeUuid = scopeUuid)!!
        // Dependencies are resolved in this order before the view model is built
        val pinnedMessagesComponent = scope.get<ChatStateComponent> { parametersOf(ChatParameters.PlainChat(chatId)) }
        val messageActions = scope.get<MessageActions>()
        val actionsComponent = scope.get<ActionsComponent>()
        // The state component and the chat view are both built from PlainChat parameters for
        // chatId.
        val chatComponent = scope.get<PinnedChatView> { parametersOf(ChatParameters.PlainChat(chatId)) }
        PinnedMessagesViewModel(
            chatId,
            pinnedMessagesComponent,
            messageActions,
            chatComponent,
            actionsComponent,
        )
    }

    scope<ToggleableBase> {
        // Each ToggleableBase scope gets one DraftAttachHandler, built from the first injection
        // parameter and the scope itself.
        scoped<ToggleableBase> {
            DraftAttachHandler(it.get(), this)
        }
    }

    single<DraftDataStore> {
        // The lambda reorders the arguments it receives to fit DraftDataStore's constructor, and
        // the store is registered under "message_draft3".
        get<DataStoreRegistry>().getOrCreate("message_draft3") { context, coroutineScope, json ->
            DraftDataStore(context, json, coroutineScope)
        }
    }
    single { VideoCallTracker() }
    // Where a message's link button leads (MessengerScreen).
    single { LinkRouter(get()) }
    // Caches are qualified by the name of the cached type
    single<LongKeyCache<Message>>(named(Message::class.qualifiedName ?: "")) {
        // Both caches are built with the same arguments and differ only in the cached type.
        createLongKeyCache(Message::class, 600L, 400L)
    }
    single<LongKeyCache<MessageEventPayload>>(named(MessageEventPayload::class.qualifiedName ?: "")) {
        createLongKeyCache(MessageEventPayload::class, 600L, 400L)
    }
}

fun BaseScreen.lazyThreadViewModel(
    chatId: Long,
    scopeUuid: String,
): Lazy<PinnedMessagesViewModel> {
    // The scope is created when this function is called, not when the Lazy is first read.
    val scope = createChatScope(scopeUuid)
    val key: ParametersDefinition = { parametersOf(chatId, scopeUuid) }

    // NONE means no locking, so the Lazy must be read from one thread only.
    return lazy(LazyThreadSafetyMode.NONE) {
        // Falls back to the root scope when no chat scope exists
        val viewModel = scope?.get<PinnedMessagesViewModel>(parameters = key)
            ?: getKoin().get<PinnedMessagesViewModel>(parameters = key)
        // The listener is added only on first access. A view model that is never read is never
        // created, so there is nothing to destroy.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(
                controller: Controller
            ) {
                viewModel.destroy()
            }
        })
        viewModel
    }
}
