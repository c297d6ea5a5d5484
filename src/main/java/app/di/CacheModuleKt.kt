package app.di

import Di.N_2
import app.attachment.AttachTask
import app.cache2.StringKeyCache
import app.database3.AppDatabase
import app.storage.ImageCache
import app.images2.ImageProcessor
import storage.FilesDatabase
import files.repository.FilesLoader
import files.repository.ImagesCacheImpl
import vk.b_2
import yk.module

/**
 * The ImageCache definition resolves its StringKeyCache by the same qualifier, built from
 * AttachTask's qualified name. Change both qualifiers together or the lookup fails. The
 * ImageCache's scope must be passed as a parameter when it is resolved.
 */
val getCacheModule = module {
    /**
     * Кеш для загруженных изображений
     */
    single<ImageCache> { (scope: N_2) ->
        ImagesCacheImpl(
            localSource = get<FilesDatabase>(),
            imagesCache = get<StringKeyCache<AttachTask>>(b_2.b(AttachTask::class.qualifiedName ?: "")),
            scope = scope
        )
    }

    /**
     * Локальное хранение изображений
     */
    single<FilesDatabase> {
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
        qualifier = b_2.b(AttachTask::class.qualifiedName ?: ""),
        definition = CacheFactory()
    )
}
