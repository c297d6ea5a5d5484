/*
 * Attachment helpers. They resolve MIME types from extensions, with an m4a override, and pick and
 * create an app-specific external folder by top-level MIME type. They also read cursor columns by
 * name and take the extension of a file name.
 */
package app.files

import android.content.Context
import android.database.Cursor
import android.webkit.MimeTypeMap
import java.io.File

fun Context.getAttachmentDir(extension: String?): File {
    // Only the part before the slash is used. A null or unknown extension gives doc, which lands
    // in the generic files folder.
    val type = getMimeFromExtension(extension)?.split("/")?.first() ?: "doc"

    // Throws IllegalStateException when the external files dir is unavailable.
    val baseDir = checkNotNull(getExternalFilesDir(null)) {
        "External files dir is not available"
    }

    val folderName = when (type) {
        "image" -> "Hive Images"
        "video" -> "Hive Videos"
        "audio" -> "Hive Audio"
        else -> "Hive Files"
    }

    return File(baseDir, folderName).apply {
        // The result of mkdirs is ignored, so an existing folder is simply reused.
        mkdirs()
    }
}

fun getExtensionFromMime(mime: String): String? {
    return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
}

fun getMimeFromExtension(extension: String?): String? {
    if (extension == null) return null
    // m4a is mapped explicitly before the platform table is consulted.
    return extension.takeIf {
        it == "m4a"
    }?.let {
        "audio/x-m4a"
    } ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
}

fun Cursor.getStringByColumn(column: String): String? {
    val index = getColumnIndex(column)
    // A missing column gives null instead of the exception getString would throw for index -1.
    return if (index < 0) null else getString(index)
}

/**
 * Extensions with no known MIME type are dropped, so the result can be shorter than the input.
 */
fun mapToMimeTypes(extensions: List<String>): List<String> = extensions.mapNotNull(::getMimeFromExtension)

/**
 * A name without a dot is returned whole, for example readme gives readme.
 */
fun getFileExtension(name: String): String = name.substringAfterLast(".")
