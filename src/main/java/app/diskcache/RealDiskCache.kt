/*
 * Wraps a DiskLruCache in which each entry holds two files, metadata and data, and exposes them
 * through editor and snapshot adapters. Caller keys are hashed before they reach the underlying
 * cache. Committing an editor yields a snapshot, and a snapshot can open an editor.
 */
package app.diskcache

import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path
import kotlin.coroutines.CoroutineContext

/**
 * This is a thin layer on top of [DiskLruCache] that only exposes the methods we need.
 */
internal class RealDiskCache(
    val maxSize: Long,
    val directory: Path,
    override val fileSystem: FileSystem,
    cleanupCoroutineContext: CoroutineContext,
) : DiskCache {

    private val cache = DiskLruCache(
        fileSystem = fileSystem,
        directory = directory,
        cleanupCoroutineContext = cleanupCoroutineContext,
        maxSize = maxSize,
        appVersion = VERSION,
        valueCount = ENTRIES,
    )

    /**
     * The MD5 hex of the UTF-8 bytes gives every key a fixed 32-character lowercase name, whatever
     * characters the caller's key contains.
     */
    private fun cacheKey(key: String): String = key.encodeUtf8().md5().hex()

    override fun openEditor(key: String): Editor? = cache.edit(cacheKey(key))?.let(::RealEditor)

    override fun openSnapshot(key: String): Snapshot? = cache[cacheKey(key)]?.let(::RealSnapshot)

    private class RealEditor(private val delegate: DiskLruCache.JournalEditor) : Editor {
        override val data
            get() = delegate.file(DATA_INDEX)

        override val metadata
            get() = delegate.file(METADATA_INDEX)

        // When commitAndGet returns null, commit returns null instead of a snapshot.
        override fun commit() = delegate.commitAndGet()?.let(::RealSnapshot)

        override fun abort() = delegate.abort()
    }

    private class RealSnapshot(private val snapshot: DiskLruCache.JournalSnapshot) : Snapshot {
        override val data
            get() = snapshot.file(DATA_INDEX)

        override fun edit() = snapshot.edit()?.let(::RealEditor)

        override val metadata
            get() = snapshot.file(METADATA_INDEX)

        override fun close() = snapshot.close()
    }

    companion object {
        /**
         * VERSION is passed as appVersion and ENTRIES as valueCount, so ENTRIES must cover both
         * file indexes below.
         */
        private const val VERSION = 3
        private const val ENTRIES = 2
        private const val METADATA_INDEX = 0
        private const val DATA_INDEX = 1
    }
}
