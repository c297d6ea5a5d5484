/*
 * Declares the chat Koin module: three scopes, each holding one view model built from positional
 * parameters, plus repositories, the chat navigator, the members bridge and four long-keyed
 * caches. chatScope opens or reuses the details scope and hands it (chatId, scopeUuid), which
 * createPairParams destructures. The scope is closed after the creating screen is destroyed, and
 * closing it destroys the view model.
 */
package chat

import com.bluelinelabs.conductor.Controller
import app.navigation.BaseScreen
import app.navigation.BindableScreen
import app.navigation.DeeplinkNavigator
import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import com.belbero.model.user.User
import app.messenger.component.findChatScope
import app.messenger.component.PinnedChatView
import com.belbero.model.chat.ChatParameters
import chat.discussion.DiscussionDetailsViewModel
import bridge.Bridge
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import app.chat3.ChatBotsRepository
import chat.dialog.ChatDialogRepository
import app.chat3.ChatMembersRepository
import app.chat.role.ChangeRoleViewModel
import app.chat.search.SearchMessageViewModel
import app.chat.tag.UserGarsaTorViewModel

/**
 * module {} passes its Module receiver to defineModule, which adds every definition below.
 */
val module: Module = module { defineModule(this) }

private fun defineModule(module: Module) {
    module.scope(named(SearchMessageViewModel::class.java.name), ScopedEntityRegistrar(::createEntityParams))
    module.scope(named(UserGarsaTorViewModel::class.java.name), ScopedSearchRegistrar(::scopeParams))
    // chatScope opens scopes with this same class-name qualifier, so the two must match or the
    // scoped view model is not found.
    module.scope(named(DiscussionDetailsViewModel::class.java.name), ScopedChatRegistrar(::createPairParams))

    // A factory: every lookup builds a new ChangeRoleViewModel.
    module.factory<ChangeRoleViewModel>(definition = ::createChatModel)

    module.single<ChatMembersRepository>(definition = ::createChatMembersRepository)

    module.single<ChatBotsRepository>(definition = ::createChatBotsRepository)

    module.single<ChatDialogRepository> { ChatDialogRepository() }

    module.single<DeeplinkNavigator>(named("chat"), definition = ChatRouterProvider())

    module.single<Bridge>(named("chatMembers"), definition = ChatMembersDefinition())

    // These three List<Long> caches share one type, so only their names tell them apart; each gets
    // ttl 1800L and limit -1L.
    module.single<LongKeyCache<List<Long>>>(named("ChatMembers"), definition = ChatListProvider(1800L, -1L))

    module.single<LongKeyCache<List<Long>>>(named("ChatTags"), definition = ChatTagsProvider(1800L, -1L))

    module.single<LongKeyCache<List<Long>>>(named("ChatBots"), definition = ChatBotsProvider(1800L, -1L))

    // ChatBotsRepository keeps the bots it loads under the users' class name.
    module.single<LongKeyCache<User>>(named(User::class.simpleName ?: "")) { createLongKeyCache(User::class, 1800L, -1L) }
}

private fun createEntityParams(scope: Scope, params: ParametersHolder): SearchMessageViewModel {
    // Parameters are read by position: the chat id first, then the query string.
    val (chatId: Long, query: String) = params
    return SearchMessageViewModel(chatId, query)
}

private fun scopeParams(scope: Scope, params: ParametersHolder): UserGarsaTorViewModel {
    val (chatId: Long, tagId: Long) = params
    return UserGarsaTorViewModel(chatId, tagId)
}

private fun createPairParams(scope: Scope, params: ParametersHolder): DiscussionDetailsViewModel {
    // chatScopeParams passes (chatId, scopeUuid), so for (42, "u1") itemId is 42 and sceenId is
    // "u1".
    val (itemId: Long, sceenId: String) = params
    // Takes the PinnedChatView for plain chat itemId from the chat scope found by scopeUuid; !!
    // throws if no such scope is open.
    val chatComponent = scope.findChatScope(sceenId)!!.get<PinnedChatView> { parametersOf(ChatParameters.PlainChat(itemId)) }
    return DiscussionDetailsViewModel(itemId, chatComponent)
}


private fun createChatModel(scope: Scope, params: ParametersHolder): ChangeRoleViewModel = ChangeRoleViewModel()

private fun createChatMembersRepository(scope: Scope, params: ParametersHolder): ChatMembersRepository = ChatMembersRepository()

private fun createChatBotsRepository(scope: Scope, params: ParametersHolder): ChatBotsRepository = ChatBotsRepository()

/**
 * For chat 42 and scopeUuid "u1" the scope id ends in ":u1:42"; nothing resolves until the lazy is
 * first read.
 */
fun BindableScreen.chatScope(chatId: Long, scopeUuid: String): Lazy<DiscussionDetailsViewModel> {
    val screen: BaseScreen = this
    // The details screens of one chat screen (same scopeUuid) share a scope, keyed by the view
    // model's class name, scopeUuid and chat
    val scopeId = "${DiscussionDetailsViewModel::class.java.name}:$scopeUuid:$chatId"
    val scopeQualifier = named(DiscussionDetailsViewModel::class.java.name)
    // NONE skips locking, so the value must be read from one thread only.
    return lazy(LazyThreadSafetyMode.NONE) {
        // The closer is added only when this call creates the scope, so this screen's lifecycle
        // closes its own scope.
        if (screen.getKoin().getScopeOrNull(scopeId) == null) {
            screen.addLifecycleListener(ChatScopeCloser(screen, scopeId))
        }
        // The view model is scoped, so later calls with the same scopeUuid and chat get the same
        // instance.
        screen.getKoin().getOrCreateScope(scopeId, scopeQualifier)
            .get<DiscussionDetailsViewModel>(null) { chatScopeParams(chatId, scopeUuid) }
    }
}

/**
 * The order must match the destructuring in createPairParams.
 */
private fun chatScopeParams(chatId: Long, scopeUuid: String): ParametersHolder = parametersOf(chatId, scopeUuid)


/**
 * For chat 42 this gives "chat:search:42".
 */
fun searchKey(chatId: Long): String = "chat:search:$chatId"

// Closes the screen's view model scope from the screen's lifecycle callback
private class ChatScopeCloser(
    private val screen: BaseScreen,
    private val scopeId: String
) : Controller.LifecycleListener() {
    /**
     * getScopeOrNull skips a scope that is already closed; closing runs the registrar's onClose,
     * which destroys the view model.
     */
    override fun postDestroy(controller: Controller) {
        screen.getKoin().getScopeOrNull(scopeId)?.close()
    }
}
