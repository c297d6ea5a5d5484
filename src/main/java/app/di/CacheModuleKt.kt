/*
 * Registers Koin singletons for image caching, local file storage, downloads, image processing and
 * an AttachTask cache. ImagesCacheImpl gets the database and the cache from this module. It looks
 * the cache up by the same qualifier that the cache is registered under, which is the fully
 * qualified AttachTask class name.
 */
package app.di

import app.attachment.AttachTask
import app.cache2.StringKeyCache
import app.database3.AppDatabase
import app.storage.ImageCache
import app.images2.ImageProcessor
import storage.FilesDatabase
import files.repository.FilesLoader
import files.repository.ImagesCacheImpl
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * ImageCache is a single, so it keeps the CoroutineScope passed as a parameter when it is first
 * resolved, and any later parameters are ignored.
 */
val getCacheModule = module {
    /**
     * Кеш для загруженных изображений
     */
    single<ImageCache> { (scope: CoroutineScope) ->
        ImagesCacheImpl(
            database = get<FilesDatabase>(),
            cache = get<StringKeyCache<AttachTask>>(named(AttachTask::class.qualifiedName ?: "")),
            coroutineScope = scope
        )
    }

    /**
     * Локальное хранение изображений
     */
    single<FilesDatabase> {
        // Resolution fails unless an AppDatabase definition is loaded into the same Koin context.
        FilesDatabase(get<AppDatabase>())
    }

    /**
     * Класс управления загрузками
     */
    single<FilesLoader>{
        FilesLoader()
    }

    single<ImageProcessor>{
        ImageProcessor()
    }

    /**
     * Кеш
     */
    single<StringKeyCache<AttachTask>>(
        qualifier = named(AttachTask::class.qualifiedName ?: ""),
        definition = CacheFactory()
    )
}
