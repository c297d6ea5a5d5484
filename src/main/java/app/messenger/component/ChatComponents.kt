/*
 * Sets up a per-chat Koin scope. createChatScope creates or reuses the scope under an id built
 * from a uuid, findChatScope only looks it up, and the provide functions resolve its definitions
 * by type with the chat's ChatParameters. All components share one SenderStateSource, whose job is
 * cancelled when the scope closes. Each definition is built once per scope, so the ChatParameters
 * of the first resolve decide that instance.
 */
package app.messenger.component

import app.navigation.BaseScreen
import app.navigation.getOrCreateScope
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isThreadChat
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Scope helpers and Koin module for the per-chat `ChatComponents` scope.
 *
 * The chat UI components are registered as scoped definitions in [chatComponentsModule]
 * and are resolved with the chat's [ChatParameters] as definition parameters.
 */

private val CHAT_COMPONENTS_QUALIFIER = named("ChatComponents")

/**
 * Returns the `ChatComponents` scope for [scopeUuid] under this screen, creating it if needed.
 */
fun BaseScreen.createChatScope(scopeUuid: String): Scope {
    return getOrCreateScope(chatScopeId(scopeUuid), CHAT_COMPONENTS_QUALIFIER)
}

/**
 * Shared by createChatScope and findChatScope so both reach the same scope; a uuid "abc" gives the
 * id "chat:components:abc".
 */
private fun chatScopeId(scopeUuid: String) = "chat:components:$scopeUuid"

/**
 * Returns the `ChatComponents` scope for [scopeUuid], or `null` if it hasn't been created yet.
 */
fun Scope.findChatScope(scopeUuid: String): Scope? {
    // Goes through the Koin instance, not this scope, so any scope can find a chat scope by its
    // uuid; it never creates one.
    return getKoin().getScopeOrNull(chatScopeId(scopeUuid))
}

/**
 * Typed factory methods — each resolves a registered definition from the
 * `ChatComponents` scope, passing the ChatParameters as definition parameters.
 */

fun Scope.provideChatStateComponent(parameters: ChatParameters): ChatStateComponent =
    get { parametersOf(parameters) }

fun Scope.provideScheduledComponent(parameters: ChatParameters): ScheduledComponent =
    get { parametersOf(parameters) }

fun Scope.provideMessageComposer(chatParameters: ChatParameters): MessageComposer =
    get { parametersOf(chatParameters) }

/**
 * Resolves by return type, so this yields the MentionsSource built by createAttachmentComponent;
 * the two below work the same way.
 */
fun Scope.provideAttachmentComponent(parameters: ChatParameters): MentionsSource =
    get { parametersOf(parameters) }

fun Scope.provideThreadComponent(parameters: ChatParameters): ChatState =
    get { parametersOf(parameters) }

fun Scope.provideDraftComponent(parameters: ChatParameters): PinnedChatView =
    get { parametersOf(parameters) }

/**
 * Definitions in the ChatComponents scope resolve only once this module has been loaded into Koin.
 */
fun getChatComponentsModule(): Module = chatComponentsModule

private val chatComponentsModule: Module = module {
    scope(CHAT_COMPONENTS_QUALIFIER) {
        // One provider per scope, used by every component below; closing the scope cancels its
        // job.
        scoped<SenderStateSource> {
            createComponentScopeProvider()
        } onClose { provider ->
            provider?.job?.cancel()
        }

        // Definitions that destructure ChatParameters must be resolved with that value passed, as
        // the provide functions do.
        scoped<PinnedChatView> { (parameters: ChatParameters) ->
            createDraftComponent(parameters)
        }

        scoped<ChatState> { (parameters: ChatParameters) ->
            createThreadComponent(parameters)
        }

        scoped<MentionsSource> { (parameters: ChatParameters) ->
            createAttachmentComponent(parameters)
        }

        scoped<ChatStateComponent> { (parameters: ChatParameters) ->
            createChatStateComponent(parameters)
        }

        scoped<ScheduledComponent> { (parameters: ChatParameters) ->
            createScheduledComponent(parameters)
        }

        // Needs no parameters; the draft component and the message composer both get this one
        // instance.
        scoped<ActionsComponent> {
            createStateHolder()
        }

        scoped<MessageComposer> { (parameters: ChatParameters) ->
            createMessageComposer(parameters)
        }

        scoped<MessageActions> {
            CommonMessageComponent()
        }
    }
}

// ── Factory registration functions ──────────────────────────────────────────────

private fun createComponentScopeProvider(): SenderStateSource =
    ComponentScopeProvider()

private fun Scope.createDraftComponent(parameters: ChatParameters): PinnedChatView {
    return CommonChatComponent(
        parameters,
        get<ActionsComponent>(),
        get<SenderStateSource>()
    )
}

// Only thread chats get a real thread component.
private fun Scope.createThreadComponent(parameters: ChatParameters): ChatState {
    // Non-thread chats get the shared ChatStateHolder object, the same instance in every scope.
    return when (parameters) {
        is ChatParameters.ThreadChat -> LazyThreadComponent(
            parameters,
            get<SenderStateSource>()
        )
        else -> ChatStateHolder
    }
}

private fun Scope.createAttachmentComponent(parameters: ChatParameters): MentionsSource =
    ChatSuggestionsComponent(parameters, get<SenderStateSource>())

private fun Scope.createChatStateComponent(
    parameters: ChatParameters
): ChatStateComponent {
    // Opposite to the thread component: thread chats get the ConnectionStateHolder object, other
    // chats their own PinnedComponent.
    return if (parameters.isThreadChat()) {
        ConnectionStateHolder
    } else {
        PinnedComponent(
            parameters,
            get<SenderStateSource>()
        )
    }
}

private fun Scope.createScheduledComponent(parameters: ChatParameters): ScheduledComponent =
    ScheduledComponentImpl(parameters, get<SenderStateSource>())

private fun Scope.createStateHolder(): ActionsComponentImpl =
    ActionsComponentImpl(get<SenderStateSource>())

private fun Scope.createMessageComposer(parameters: ChatParameters): MessageComposer {
    // Resolved from this scope, so the composer shares the ActionsComponent that the draft
    // component receives.
    val actionsComponent = get<ActionsComponent>()
    return CommonSenderComponent(
        parameters,
        get<SenderStateSource>(),
        actionsComponent
    )
}
