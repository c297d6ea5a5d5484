package datastore

import android.content.Context
import java.io.File

/**
 * Gets a [File] object for the DataStore file [fileName] in the app's `datastore` directory.
 */
fun Context.dataStoreFile(fileName: String): File {
    // The path goes through applicationContext, so it is the same for any Context. Slashes in
    // fileName create subdirectories.
    return File(this.applicationContext.filesDir, "datastore/$fileName")
}
