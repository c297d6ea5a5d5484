package files

import app.files.getMimeFromExtension
import java.io.File

/**
 * The MIME type of a file, from its extension; null when the extension is unknown.
 */
val File.fileMimeType: String?
    get() = getMimeFromExtension(extension)
