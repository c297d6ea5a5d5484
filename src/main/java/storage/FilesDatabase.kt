/*
 * Keeps attachment file records and their processing options in the app database, keyed by a
 * string key. Most methods are suspending and run their query on the IO dispatcher, while clear
 * and getOrCreateFile run on the caller's thread. Insert writes the file row and, when options are
 * given, the processing row together. Later calls mark uploads by clearing the raw key, record a
 * compressed file, or rewrite the options.
 */
package storage

import app.attachment.FileCategory
import app.attachment.ProcessingOptions
import app.database2.AttachProcessingRecord
import app.database2.AttachRecord
import app.database3.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class FilesDatabase(private val database: AppDatabase) {

    /**
     * Both query sets are fetched from the database only on first use and then reused.
     */
    private val filesDao by lazy { database.attachmentQueries }
    private val processingDao by lazy { database.statements }

    fun clear() {
        filesDao.deleteAll()
    }

    /**
     * Only reads: returns the single record whose key or uri matches, or null when none does, and
     * SQLDelight's executeAsOneOrNull throws if several rows match.
     */
    fun getOrCreateFile(key: String, uri: String): AttachRecord? {
        return filesDao.getByKeyOrUri(key, uri).executeAsOneOrNull()
    }

    suspend fun getByKeys(keys: List<String>): List<AttachRecord> {
        return withContext(Dispatchers.IO) {
            filesDao.getByKeys(keys).executeAsList()
        }
    }

    suspend fun getProcessingByKey(key: String): AttachProcessingRecord? {
        return withContext(Dispatchers.IO) {
            processingDao.getByKey(key).executeAsOneOrNull()
        }
    }

    /**
     * A type whose sum is null maps to 0L, and a repeated type keeps the value from its last row.
     */
    suspend fun getSizeByType(): Map<String, Long> {
        return withContext(Dispatchers.IO) {
            filesDao.getSizeByType()
                .executeAsList()
                .associate { sum -> Pair(sum.type, sum.sum ?: 0L) }
        }
    }

    suspend fun getUriByKey(key: String): String? {
        return withContext(Dispatchers.IO) {
            filesDao.getByKey(key).executeAsOneOrNull()?.uri
        }
    }

    suspend fun insert(key: String, rawKey: String?, type: FileCategory, file: File, processing: ProcessingOptions?) {
        withContext(Dispatchers.IO) {
            // The transaction commits the file row and processing row together, so a failure in
            // either leaves neither.
            database.transaction {
                // Stores the category's display name as the type and the file length read now;
                // File.length() gives 0 for a missing file.
                filesDao.insert(type.displayName, key, file.absolutePath, file.length(), rawKey)
                if (processing != null) {
                    processingDao.insert(
                        key,
                        processing.sendAsFile,
                        processing.compressed,
                        processing.previewKey,
                        processing.previewUri,
                        processing.hash,
                        processing.requiresCompression,
                        processing.requiresPreview,
                        processing.requiresHash,
                    )
                }
            }
        }
    }

    suspend fun removeDocuments(uris: List<String>) {
        withContext(Dispatchers.IO) {
            filesDao.deleteByUris(uris)
        }
    }

    suspend fun setUploaded(key: String) {
        withContext(Dispatchers.IO) {
            filesDao.clearRawKey(key)
        }
    }

    /**
     * Passes the compressed key, new path and size along with the original key identifying the
     * existing record.
     */
    suspend fun updateFile(originalKey: String, compressedKey: String, file: File) {
        withContext(Dispatchers.IO) {
            filesDao.updateAttachment(compressedKey, file.absolutePath, file.length(), originalKey)
        }
    }

    /**
     * Writes through the same insert statement that insert uses, but outside a transaction.
     */
    suspend fun updateProcessing(key: String, processing: ProcessingOptions) {
        withContext(Dispatchers.IO) {
            processingDao.insert(
                key,
                processing.sendAsFile,
                processing.compressed,
                processing.previewKey,
                processing.previewUri,
                processing.hash,
                processing.requiresCompression,
                processing.requiresPreview,
                processing.requiresHash,
            )
        }
    }
}
