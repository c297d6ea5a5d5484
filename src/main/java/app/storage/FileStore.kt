/*
 * Suspending file operations; an upload returns a pair of a nullable file and a nullable string.
 */
package app.storage

import java.io.File

interface FileStore {
    suspend fun uploadFile(file: File): Pair<File?, String?>
    suspend fun resolveFile(file: File): File?
}
