/*
 * Builds attach tasks for a list of attaches on the IO dispatcher, reusing cached tasks and
 * creating the rest. Attaches are deduplicated by key and cached tasks get their attach refreshed.
 * For each remaining key the stored record is looked up; if its file no longer exists on disk, the
 * record is removed from the store before the task is built and cached.
 */
package files.repository

import app.attachment.AttachTask
import app.attachment.newAttachTask
import com.belbero.model.attachment.Attach
import logging.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun FilesLoader.tasksForAttaches(attaches: List<Attach>): List<AttachTask> {
    return withContext(Dispatchers.IO) {
        if (attaches.isEmpty()) return@withContext emptyList()

        // associateBy keeps the last attach for each key, so two inputs with key "a" yield one
        // task.
        val unique = attaches.associateBy { it.key }

        val fromCache = attachesTasksCache.get(unique.keys)
        val needed = unique.values.filter { it.key !in fromCache.keys }
        val attachKeys = unique.keys - fromCache.keys

        val records = attachStore.getByKeys(attachKeys.toList())

        fromCache.values.forEach { task ->
            unique[task.key]?.let { task.setAttach(it) }
        }

        val created = needed.map { attach ->
            val record = records.find { it.key == attach.key }

            val file = record?.uri?.let(::File)
            if (file != null && !file.exists()) {
                attachStore.removeDocuments(listOf(file.absolutePath))
                if (appLogger.config.isLoggable(LogLevel.DEBUG, appLogger.tag)) appLogger.writer.log(LogLevel.DEBUG, appLogger.tag, "Removed not existing file in db: ${file.name}")
            }

            newAttachTask(attach, file).also { task ->
                attachesTasksCache.put(task.key, task)
            }
        }

        // Cached tasks come first and new ones after, so output order need not match input order.
        fromCache.values.toList() + created
    }
}
