/*
 * Builds one shared Coil disk cache in the system temporary directory on first access, then
 * returns that same instance.
 */
package app.diskcache

import coil3.disk.DiskCache
import okio.FileSystem

private val instance = lazy { createCache() }

private fun getCache(): DiskCache = instance.value

private fun createCache(): DiskCache {
    return DiskCache.Builder()
        .directory(FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "coil3_disk_cache")
        .build()
}

fun getDiskCache(): DiskCache = getCache()
