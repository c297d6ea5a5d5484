package app.phone

import java.io.File
import java.util.Locale

/**
 * Возвращает расширение файла в нижнем регистре или null, если расширения нет.
 */
fun fileExtension(name: String) = name.substringAfterLast('.', "")
    .takeIf { it.isNotBlank() }
    ?.lowercase(Locale.ROOT)

/**
 * Подбирает имя файла, которого ещё нет в [parent]:
 *  ```
 *  file.jpg
 *  file_1.jpg
 *  file_2.jpg
 *  file_3.jpg
 *  ```
 */
fun uniqueFile(parent: File?, fileName: String): File {
    // Without a dot the whole name is kept and no extension is appended. "a.tar.gz" yields
    // "a.tar_1.gz", and the extension is lowercased.
    val fileNameWithoutExtension = fileName.substringBeforeLast(".")
    val extension = fileExtension(fileName)

    var counter = 0
    var file: File

    do {
        val newFileName = buildString {
            append(fileNameWithoutExtension)
            if (counter != 0) {
                append("_$counter")
            }
            if (extension != null) {
                append(".$extension")
            }
        }
        file = File(parent, newFileName)
        // The counter starts at 0, so the bare name is tried first, then _1, _2 and so on until no
        // file exists.
        counter++
    } while (file.exists())

    return file
}
