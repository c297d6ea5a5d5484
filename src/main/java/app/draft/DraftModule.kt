// The definitions below are Koin's single { } written out, so they read two members Koin publishes
// only to its own inline functions.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.draft

import org.koin.mp.KoinPlatformTools
import app.cache2.LongKeyCache
import com.belbero.draft.ChatToDraft
import com.belbero.draft.ChatToScheduleds
import com.belbero.draft.MessageToDraft
import com.belbero.draft.MessageToScheduleds
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.KoinDefinition
import org.koin.core.definition.Kind
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.registry.ScopeRegistry
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Returns a lazy handle to the cache registered under "chatsDrafts"; nothing is resolved until
 * value is first read, so this may be called before the module is loaded.
 */
internal fun createChatDrafts(component: KoinComponent): Lazy<LongKeyCache<ChatToDraft>> {
    // Must match q1 in defineModule: all four caches share LongKeyCache as primary type and its
    // generic argument is erased, so this name alone picks which cache comes back.
    val q = named("chatsDrafts")

    // Uses Koin's platform default lazy mode, the same one Koin's own inject() uses.
    return lazy(KoinPlatformTools.defaultLazyMode()) {
        // A scope component resolves from its own scope; any other component goes straight to the
        // root scope, where defineModule registers the caches.
        val s = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }

        // Null parameters are enough because the cache factories ignore them; the lookup fails on
        // first access if no definition with this qualifier is loaded.
        s.get(LongKeyCache::class, q, null)
    }
}

/**
 * Same deferred lookup as createChatDrafts, for the "chatsScheduled" cache built by
 * ChatToScheduledsFactory.
 */
internal fun createChatScheduleds(component: KoinComponent): Lazy<LongKeyCache<ChatToScheduleds>> {
    val q = named("chatsScheduled")

    return lazy(KoinPlatformTools.defaultLazyMode()) {
        val s = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }

        s.get(LongKeyCache::class, q, null)
    }
}

// Registers the draft and scheduled caches and the repository as root-scope singletons.
private fun defineModule(m: Module) {
    // Each of the five blocks below repeats the same steps: definition, instance factory, index,
    // optional eager creation, wrapper.
    val q1 = named("chatsDrafts")
    // expireAfter is 60 * 60 = 3600 for every cache here; what that unit is and what maxSize -1
    // means are decided by createLongKeyCache.
    val d1 = ChatToDraftFactory(
        expireAfter = 60L * 60L,
        maxSize = -1L,
    )
    // The root scope qualifier places the cache in the root scope, and q1 tells it apart from the
    // other three LongKeyCache definitions.
    val beanDefinition1: BeanDefinition<LongKeyCache<ChatToDraft>> = BeanDefinition(
        scopeQualifier = ScopeRegistry.rootScopeQualifier,
        primaryType = LongKeyCache::class,
        qualifier = q1,
        definition = d1,
        kind = Kind.Singleton,
        secondaryTypes = emptyList(),
    )
    // Builds the value once, on first request, and hands that same instance to every later lookup.
    val factory1 = SingleInstanceFactory(
        beanDefinition = beanDefinition1,
    )
    // Indexes the factory by LongKeyCache, q1 and the root scope; without this step no lookup can
    // reach the definition.
    m.indexPrimaryType(factory1)

    // module() below passes createdAtStart = false, so this branch is skipped and the cache is
    // built on first lookup rather than at startup.
    if (m._createdAtStart) {
        m.prepareForCreationAtStart(factory1)
    }

    // Builds the wrapper that single { } would return; the result is not kept.
    KoinDefinition(
        m,
        factory1,
    )

    // Must match the qualifier read by createMessageDrafts.
    val q2 = named("messagesDrafts")
    val d2 = MessageToDraftFactory(
        expireAfter = 60L * 60L,
        maxSize = -1L,
    )
    val beanDefinition2: BeanDefinition<LongKeyCache<MessageToDraft>> = BeanDefinition(
        scopeQualifier = ScopeRegistry.rootScopeQualifier,
        primaryType = LongKeyCache::class,
        qualifier = q2,
        definition = d2,
        kind = Kind.Singleton,
        secondaryTypes = emptyList(),
    )
    val factory2 = SingleInstanceFactory(
        beanDefinition = beanDefinition2,
    )
    m.indexPrimaryType(factory2)

    if (m._createdAtStart) {
        m.prepareForCreationAtStart(factory2)
    }

    KoinDefinition(
        m,
        factory2,
    )

    // Must match the qualifier read by createChatScheduleds.
    val q3 = named("chatsScheduled")
    val d3 = ChatToScheduledsFactory(
        expireAfter = 60L * 60L,
        maxSize = -1L,
    )
    val beanDefinition3: BeanDefinition<LongKeyCache<ChatToScheduleds>> = BeanDefinition(
        scopeQualifier = ScopeRegistry.rootScopeQualifier,
        primaryType = LongKeyCache::class,
        qualifier = q3,
        definition = d3,
        kind = Kind.Singleton,
        secondaryTypes = emptyList(),
    )
    val factory3 = SingleInstanceFactory(
        beanDefinition = beanDefinition3,
    )
    m.indexPrimaryType(factory3)

    if (m._createdAtStart) {
        m.prepareForCreationAtStart(factory3)
    }

    KoinDefinition(
        m,
        factory3,
    )

    // Must match the qualifier read by createMessageScheduleds; MessageToScheduledsDefinition
    // builds its cache the same way the factories do.
    val q4 = named("messagesScheduled")
    val d4 = MessageToScheduledsDefinition(
        expireAfter = 60L * 60L,
        maxSize = -1L,
    )
    val beanDefinition4: BeanDefinition<LongKeyCache<MessageToScheduleds>> = BeanDefinition(
        scopeQualifier = ScopeRegistry.rootScopeQualifier,
        primaryType = LongKeyCache::class,
        qualifier = q4,
        definition = d4,
        kind = Kind.Singleton,
        secondaryTypes = emptyList(),
    )
    val factory4 = SingleInstanceFactory(
        beanDefinition = beanDefinition4,
    )
    m.indexPrimaryType(factory4)

    if (m._createdAtStart) {
        m.prepareForCreationAtStart(factory4)
    }

    KoinDefinition(
        m,
        factory4,
    )

    // The repository has no qualifier, so it is found by the DraftsRepository type alone.
    val beanDefinition5: BeanDefinition<DraftsRepository> = BeanDefinition(
        scopeQualifier = ScopeRegistry.rootScopeQualifier,
        primaryType = DraftsRepository::class,
        qualifier = null,
        definition = ::createDefault,
        kind = Kind.Singleton,
        secondaryTypes = emptyList(),
    )
    val factory5 = SingleInstanceFactory(
        beanDefinition = beanDefinition5,
    )
    m.indexPrimaryType(factory5)

    if (m._createdAtStart) {
        m.prepareForCreationAtStart(factory5)
    }

    KoinDefinition(
        m,
        factory5,
    )
}

/**
 * Same deferred lookup as createChatDrafts, for the "messagesDrafts" cache.
 */
internal fun createMessageDrafts(component: KoinComponent): Lazy<LongKeyCache<MessageToDraft>> {
    val q = named("messagesDrafts")

    return lazy(KoinPlatformTools.defaultLazyMode()) {
        val s = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }

        s.get(LongKeyCache::class, q, null)
    }
}

/**
 * Same deferred lookup as createChatDrafts, for the "messagesScheduled" cache.
 */
internal fun createMessageScheduleds(component: KoinComponent): Lazy<LongKeyCache<MessageToScheduleds>> {
    val q = named("messagesScheduled")

    return lazy(KoinPlatformTools.defaultLazyMode()) {
        val s = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }

        s.get(LongKeyCache::class, q, null)
    }
}

/**
 * Matches Koin's definition signature so it can be passed as ::createDefault; scope and parameters
 * are ignored.
 */
private fun createDefault(scope: Scope, parameters: ParametersHolder): DraftsRepository {
    return DraftsRepository()
}

/**
 * Loading this module registers all five definitions, and with createdAtStart false none of them
 * is built until first requested.
 */
val module: Module = module(
    createdAtStart = false,
) {
    defineModule(this)
}
