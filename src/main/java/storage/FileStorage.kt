/*
 * FileStorage is a singleton that creates attachment files, copies content from URIs into them,
 * and builds intents to view or share them. It also exports files into the shared MediaStore
 * collections and clears local storage. New files go into the attachment directory that
 * `getAttachmentDir` picks for each extension. Stored files are found by key through the injected
 * `FilesDatabase`, which maps keys to file paths and also supplies the size statistics. Most
 * public methods catch exceptions, log them and return `Result.failure` instead of throwing.
 */
package storage

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.core.net.toUri
import app.attachment.FileCategory
import app.files.export.copyToUri
import app.files.getAttachmentDir
import app.files.getExtensionFromMime
import app.files.getMimeFromExtension
import app.files.getStringByColumn
import logging.Logger
import app.phone.fileExtension
import app.phone.getFileExtension
import app.phone.getLastPathName
import app.phone.hashCodeOf
import app.phone.isAtLeastQ
import app.phone.isFileUri
import app.phone.uniqueFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.UUID
import kotlin.math.abs

object FileStorage: KoinComponent {
    /**
     * Both dependencies are injected lazily by Koin, so they are resolved on first use and Koin
     * must be started before any method here runs.
     */
    private val context by inject<Context>()
    private val fileSource by inject<FilesDatabase>()

    /**
     * The name is a random UUID with the extension appended after a dot. A null or empty extension
     * gives the bare UUID with no trailing dot.
     */
    private fun randomFileName(extension: String?): String {
        val base = UUID.randomUUID().toString()
        return if (extension.isNullOrEmpty()) base else "$base.$extension"
    }

    // Android 10 and later
    @SuppressLint("NewApi")
    private fun copyToMediaStore(
        uri: Uri,
        collectionUri: Uri,
        fileName: String,
        mimeType: String?,
        targetPathInCollection: String
    ) {
        // Below Android Q this throws `IllegalStateException`. The save methods catch it and fall
        // back to `copyToUri`.
        check(isAtLeastQ()) { "MediaStore API is available only for Android Q and higher" }
        val contentResolver = context.contentResolver
        // The display name and relative path decide where the new entry shows up in the
        // collection. The source is read through `uri.toFile()`, so only file-scheme URIs can be
        // copied; other schemes throw.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, targetPathInCollection)
        }
        // Inserting the MediaStore entry, an empty file will be created.
        val fileUri = contentResolver.insert(collectionUri, contentValues)
            ?: throw IllegalArgumentException("Couldn't get access to the MediaStore")
        // Copying the contents of the attachment file into the MediaStore entry.

        contentResolver.openOutputStream(fileUri)?.use { dstStream ->
            uri.toFile().inputStream().use { srcStream ->
                srcStream.copyTo(dstStream)
            }
        } ?: throw IllegalArgumentException("Content resolver couldn't provide valid URI ")
    }

    /**
     * Passing null to `getExternalFilesDir` selects the root of the app's external files
     * directory, so every file under it is deleted. If that directory is unavailable the call
     * yields null and deletion is skipped, but the database is still cleared.
     */
    suspend fun clearLocalStorage(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            context.getExternalFilesDir(null)?.deleteRecursively()
            fileSource.clear()
            Result.success(Unit)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.error("Error clearing local storage", e)
            Result.failure(e)
        }
    }

    /**
     * The key's hash, or the preferred name, sets the file name, and a counter makes it unique
     * within the target directory. The file is created empty on disk before it is returned.
     */
    fun createFile(
        key: String,
        extension: String?,
        preferredName: String? = null,
    ): Result<File> = try {
            val hash = abs(hashCodeOf(key))
            val targetDirectory = context.getAttachmentDir(extension)

            var filename: String
            var append = 0
            // Names are tried with the counter rising from 0 until one is free. For example,
            // preferredName "report" with "pdf" tries "report.pdf", then "report_(01).pdf", and so
            // on. Without a preferred name, a hash of 12345 gives "0000012345_00.pdf", then
            // "0000012345_01.pdf".
            do {
                val count = append++
                filename =
                    when {
                        preferredName != null && count == 0 -> {
                            "%s.%s".format(preferredName, extension)
                        }

                        preferredName != null && count > 0 -> {
                            "%s_(%02d).%s".format(preferredName, count, extension)
                        }

                        else -> {
                            "%010d_%02d".format(hash, count) +
                                if (extension != null) {
                                    ".$extension"
                                } else {
                                    ""
                                }
                        }
                    }
            } while (File(targetDirectory, filename).exists())
            // `createNewFile` puts the empty file on disk, so the chosen name is taken before the
            // caller writes to it.
            Result.success(File(targetDirectory, filename)
                .apply { createNewFile() })
    } catch (t: Exception) {
        t.printStackTrace()
        Logger.error("", t)
        Result.failure(t)
    }

    fun createFileForUri(
        uri: Uri,
    ): Result<File> {
        // The name comes from the provider's DISPLAY_NAME when it is usable; otherwise a random
        // UUID name is generated. A failing query returns the failure immediately.
        val nameFromUri: String = try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    // `File(it).name` keeps only the last path segment of the display name, and
                    // "." or ".." are rejected, so the name cannot point outside the attachment
                    // directory.
                    val displayName = cursor.getStringByColumn(MediaStore.MediaColumns.DISPLAY_NAME)
                        ?.let { File(it).name }
                        ?.takeUnless { it == "." || it == ".." }

                    // A blank or rejected display name takes its extension from the provider's
                    // MIME type first, then from the URI itself. A null or empty cursor uses only
                    // the URI's extension.
                    if (displayName.isNullOrBlank()) {
                        val ext = context.contentResolver.getType(uri)?.let { mimeType ->
                            getExtensionFromMime(mimeType)
                        } ?: uri.getFileExtension()
                        randomFileName(ext)
                    } else {
                        displayName
                    }
                } else {
                    randomFileName(uri.getFileExtension())
                }
            }
        } catch (t: Exception) {
            t.printStackTrace()
            Logger.error("", t)
            return Result.failure(t)
        }

        // `uniqueFile` places the name in the directory chosen by its own extension.
        return try {
            Result.success(uniqueFile(
                parent = context.getAttachmentDir(fileExtension(nameFromUri)),
                fileName = nameFromUri,
            ))
        } catch (t: Exception) {
            t.printStackTrace()
            Logger.error("", t)
            Result.failure(t)
        }
    }

    /**
     * The authority must match the FileProvider declared for this package. `getUriForFile` throws
     * for files outside its configured paths, and that exception is returned as a failure.
     */
    fun openFile(file: File, withChooser: Boolean): Result<Intent> = try {
        if (file.exists()) {
            val contentUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )

            // The MIME type comes from the provider for the content URI and may be null. The
            // read-permission flag lets the receiving app open the URI temporarily.
            val mimeType = context.contentResolver.getType(contentUri)

            val intent = Intent()
                .setAction(Intent.ACTION_VIEW)
                .setDataAndType(contentUri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            if (withChooser) {
                val title: String = context.getString(ExportMessages.openIn)
                Result.success(Intent.createChooser(intent, title))
            } else {
                Result.success(intent)
            }
        } else {
            throw IllegalStateException("File does not exist")
        }
    } catch (t: Exception) {
        t.printStackTrace()
        Logger.error("", t)
        Result.failure(t)
    }

    /**
     * Unlike `openFile`, the send intent is always wrapped in a chooser, and the URI travels in
     * EXTRA_STREAM rather than as the intent data.
     */
    fun shareFileIntent(file: File): Result<Intent> = try {
        if (file.exists()) {
            val contentUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )

            val mimeType = context.contentResolver.getType(contentUri)

            val intent = Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, contentUri)
                .setType(mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val title: String = context.getString(ExportMessages.share)
            Result.success((Intent.createChooser(intent, title)))
        } else {
            throw IllegalStateException("File does not exist")
        }
    } catch (t: Exception) {
        t.printStackTrace()
        Logger.error("", t)
        Result.failure(t)
    }

    suspend fun createShareFileIntent(key: String): Result<Intent> = try {
        val filePath = fileSource.getUriByKey(key) ?: throw  IllegalArgumentException("File not found")
        // A failure from `shareFileIntent` is rethrown by `getOrThrow` and wrapped again here, so
        // it is logged twice.
        Result.success(shareFileIntent(File(filePath)).getOrThrow())
    } catch (t: Exception) {
        t.printStackTrace()
        Logger.error("", t)
        Result.failure(t)
    }

    /**
     * Matches any character outside the ASCII range.
     */
    private val nonAsciiPattern = Regex("[^\\p{ASCII}]")

    fun resolveToFile(
        uri: Uri
    ): Result<File> {
        // Only file URIs made entirely of ASCII characters are returned as they are. Content URIs,
        // and file URIs containing non-ASCII characters, are copied into a new attachment file.
        if (uri.isFileUri() && nonAsciiPattern.containsMatchIn(uri.toString()).not()) {
            return Result.success(uri.toFile())
        }

        val file = createFileForUri(uri)
        if (file.isSuccess) {
            val file = file.getOrThrow()
            // The content resolver is tried first. If it throws or returns null, the URI's path is
            // opened directly as a file.
            val inputStream: InputStream? = try {
                context.contentResolver.openInputStream(uri)
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.error(e)
                null
            } ?: uri.path?.let { FileInputStream(File(it)) }

            // When no stream can be opened this throws instead of returning a failure, and copy
            // errors also reach the caller as exceptions.
            inputStream?.use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: throw IllegalArgumentException("Input stream is null")
            assert(file.exists())
        }

        // A failure from `createFileForUri` is returned unchanged, with no copy attempted.
        return file
    }

    suspend fun saveImageToDownloads(
        key: String,
        activity: AppCompatActivity,
    ): Result<Unit> = try {
        val filePath = fileSource.getUriByKey(key) ?: throw  IllegalArgumentException("File not found")
        // The stored path is turned into a file URI because `copyToMediaStore` reads its source
        // with `toFile`.
        saveToDownloads(uri = File(filePath).toUri(), activity = activity).getOrThrow()
        Result.success(Unit)
    } catch (t: Exception) {
        t.printStackTrace()
        Logger.error("", t)
        Result.failure(t)
    }

    suspend fun saveImageToPictures(
        key: String,
        activity: AppCompatActivity,
    ): Result<Unit> {
        try {
            val filePath = fileSource.getUriByKey(key) ?: throw  IllegalArgumentException("File not found")
            saveToPictures(
                uri = File(filePath).toUri(),
                activity = activity,
            ).getOrThrow()
            return Result.success(Unit)
        } catch (t: Exception) {
            t.printStackTrace()
            Logger.error("", t)
            return Result.failure(t)
        }
    }

    /**
     * On Q and later the file goes into the Downloads collection, named by the URI's last path
     * segment. Its MIME type is derived from the extension.
     */
    fun saveToDownloads(uri: Uri, activity: AppCompatActivity): Result<Unit> {
        val downloadsResult = try {
            if (isAtLeastQ()) {
                copyToMediaStore(
                    uri = uri,
                    collectionUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    fileName = uri.getLastPathName(),
                    mimeType = getMimeFromExtension(uri.getFileExtension()),
                    targetPathInCollection = Environment.DIRECTORY_DOWNLOADS
                )
                Result.success(Unit)
            } else {
                throw IllegalStateException("unsupported API version for using MediaStore")
            }
        } catch (t: Exception) {
            t.printStackTrace()
            Logger.error("", t)
            Result.failure(t)
        }
        // Below Q, or after any MediaStore error, the copy falls back to `copyToUri` with the
        // activity. The result is success if either path worked, and a fallback error is returned
        // without being logged.
        if (downloadsResult.isFailure) {
            try {
                copyToUri(activity, uri)
            } catch(t: Throwable) {
                return Result.failure(t)
            }
        }
        return Result.success(Unit)
    }

    fun saveToPictures(
        uri: Uri,
        activity: AppCompatActivity,
    ): Result<Unit>  {
        // There is no version check here; below Q the `check` in `copyToMediaStore` fails, and the
        // same fallback is used.
        val picturesResult = try {
            copyToMediaStore(
                uri = uri,
                collectionUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                fileName = uri.getLastPathName(),
                mimeType = getMimeFromExtension(uri.getFileExtension()),
                targetPathInCollection = Environment.DIRECTORY_PICTURES
            )
            Result.success(Unit)
        } catch (t: Exception) {
            t.printStackTrace()
            Logger.error("", t)
            Result.failure(t)
        }

        if (picturesResult.isFailure) {
            try {
                copyToUri(activity, uri)
            } catch(t: Throwable) {
                return Result.failure(t)
            }
        }
        return Result.success(Unit)

    }

    /**
     * Each stored type's total size is keyed by its FileCategory. If two types map to the same
     * category, `mapKeys` keeps only the later value instead of adding them.
     */
    suspend fun stats(): Map<FileCategory, Long> = fileSource.getSizeByType()
        .mapKeys { entry -> FileCategory.findByType(entry.key) }
}
