/*
 * Registers the emoji stores as Koin singletons, each got from the DataStoreRegistry by name
 * through getOrCreate, with a factory that receives context, scope and json. The two persisted
 * stores are built from those arguments, while EmojiHistoryDataStore uses only the scope and
 * resolves its other dependencies from Koin.
 */
package app.emoji

import android.content.Context
import app.datastore2.DataStoreRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import org.koin.core.scope.Scope
import org.koin.dsl.module

val emojiModule = module {
    single<CustomEmojiStore> {
        registerCustomEmojiStore()
    }
    single<EmojiHistoryStore> {
        registerEmojiHistories()
    }
    // Needs the EmojiHistoryStore singleton above and an IdTokenStore that Koin can resolve.
    single<EmojiHistoryDataStore> {
        registerEmojiHistoryStore()
    }
}

private fun Scope.registerCustomEmojiStore(): CustomEmojiStore {
    val registry = get<DataStoreRegistry>()
    return registry.getOrCreate("custom_emoji_store") { context, scope, json ->
        createCustomEmojiStore(context, scope, json)
    }
}

private fun createCustomEmojiStore(context: Context, scope: CoroutineScope, json: Json): CustomEmojiStore {
    return CustomEmojiStore(context, json, scope)
}

private fun Scope.registerEmojiHistories(): EmojiHistoryStore {
    val registry = get<DataStoreRegistry>()
    return registry.getOrCreate("emoji_histories") { context, scope, json ->
        createEmojiHistories(context, scope, json)
    }
}

private fun createEmojiHistories(context: Context, scope: CoroutineScope, json: Json): EmojiHistoryStore {
    return EmojiHistoryStore(context, json, scope)
}

private fun Scope.registerEmojiHistoryStore(): EmojiHistoryDataStore {
    val registry = get<DataStoreRegistry>()
    return registry.getOrCreate("emoji_history") { context, scope, json ->
        newEmojiHistoryStore(context, scope, json)
    }
}

private fun Scope.newEmojiHistoryStore(context: Context, scope: CoroutineScope, json: Json): EmojiHistoryDataStore {
    // The two get() calls resolve by parameter type, IdTokenStore then EmojiHistoryStore; context
    // and json go unused here.
    return EmojiHistoryDataStore(scope, get(), get())
}
