/*
 * Maps a file extension, or a stored lowercase type name, to one fixed category object that
 * supplies an icon id, an ARGB colour and a display name. Each category hands attachment-type
 * resolution to toAttachType, passing along the caller's sendAsFile flag. Each category keeps its
 * own extension list. The companion's findByExtension checks a MIME lookup first and falls back to
 * those lists, while findByType turns the lowercase simple class name back into the object.
 * Anything that neither lookup matches ends in Other.
 */
package app.attachment

import androidx.compose.ui.graphics.Color
import app.files.getMimeFromExtension
import com.belbero.model.attachment.AttachType
import storage.DrawableIds

/**
 * Категория типа файла - определяет иконку, цвет и имя для UI, а также тип вложения.
 */
sealed interface FileCategory {

    /**
     * Иконка категории для UI.
     */
    val iconRes: Int

    /**
     * Цвет категории для UI.
     */
    val color: Color

    /**
     * Отображаемое имя категории.
     */
    val displayName: String

    /**
     * Определяет тип вложения для данного расширения файла.
     */
    fun resolveAttachType(extension: String, sendAsFile: Boolean): AttachType


    /**
     * Every category object below has the same shape: resolveAttachType forwards both arguments
     * unchanged to toAttachType, displayName is recomputed through fileCategoryName on each read,
     * and extensions holds lowercase names without dots that findByExtension matches exactly.
     */
    data object Image : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.image
        /**
         * The colour literal is 0xAARRGGBB, so the leading FF makes it fully opaque.
         */
        override val color: Color = Color(0xFFA330DD)
        override val displayName: String
            get() = fileCategoryName()
        /**
         * This list is consulted only when the MIME lookup yields null or a type outside image,
         * video and audio, so it acts as the fallback for extensions that lookup does not
         * classify.
         */
        val extensions = listOf(
            "jpg", "jpeg", "png", "gif", "svg", "webp", "heic",
            "heif", "bmp", "avif", "raw", "arw"
        )
    }

    data object Video : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.video
        override val color: Color = Color(0xFF346EDB)
        override val displayName: String
            get() = fileCategoryName()
        /**
         * Like the audio list, this is reached only after the MIME check has not already returned
         * a category.
         */
        val extensions = listOf("mp4", "avi", "mkv", "mov")
    }

    data object Audio : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.audio
        override val color: Color = Color(0xFFF2CC01)
        override val displayName: String
            get() = fileCategoryName()
        val extensions = listOf("mp3", "wav", "flac", "ogg")
    }

    data object PDF : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.pdf
        override val color: Color = Color(0xFFD64A3B)
        override val displayName: String
            get() = fileCategoryName()
        val extensions = listOf("pdf")
    }

    data object Tables : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.tables
        override val color: Color = Color(0xFF4CAF50)
        override val displayName: String
            get() = fileCategoryName()
        val extensions = listOf("xls", "xlsx")
    }

    data object Doc : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.doc
        override val color: Color = Color(0xFF459AEE)
        override val displayName: String
            get() = fileCategoryName()
        val extensions = listOf("doc", "docx")
    }

    data object Presentation : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.presentation
        override val color: Color = Color(0xFFFB8C00)
        override val displayName: String
            get() = fileCategoryName()
        val extensions = listOf("ppt", "pptx")
    }

    data object Text : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.text
        /**
         * This is the same grey as Other, so the two categories differ only by icon and name.
         */
        override val color: Color = Color(0xFFBDBDBD)
        override val displayName: String
            get() = fileCategoryName()
        val extensions = listOf("txt", "rtf")
    }

    data object AlmostCode : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.code
        override val color: Color = Color(0xFF00C3B0)
        override val displayName: String
            get() = fileCategoryName()
        val extensions = listOf("html", "css", "js")
    }

    data object Database : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.database
        override val color: Color = Color(0xFF9FD240)
        override val displayName: String
            get() = fileCategoryName()
        /**
         * Because "csv" is listed here, it resolves to Database unless its MIME type starts with
         * image, video or audio.
         */
        val extensions = listOf("db", "sqlite", "csv")
    }

    data object Archive : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.archive
        override val color: Color = Color(0xFFBC805A)
        override val displayName: String
            get() = fileCategoryName()
        val extensions = listOf("zip", "rar", "7z", "tar", "gz")
    }

    data object Executable : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.executable
        override val color: Color = Color(0xFF424242)
        override val displayName: String
            get() = fileCategoryName()
        val extensions = listOf("exe", "msi", "apk")
    }

    data object Other : FileCategory {
        override fun resolveAttachType(extension: String, sendAsFile: Boolean) =
            toAttachType(extension, sendAsFile)

        override val iconRes: Int = DrawableIds.other
        override val color: Color = Color(0xFFBDBDBD)
        override val displayName: String
            get() = fileCategoryName()
        /**
         * The list is private and empty, so findByExtension reaches Other only through its else
         * branches, never by list membership.
         */
        private val extensions = emptyList<String>()
    }

    companion object {

        /**
         * Ищет категорию по имени класса в нижнем регистре.
         */
        fun findByType(type: String): FileCategory {
            // The type is compared with each object's simple class name in lowercase, e.g.
            // "almostcode" gives AlmostCode and "pdf" gives PDF. The comparison is case-sensitive,
            // so "Image" or "PDF" falls through to Other, and so does "other" itself. If
            // simpleName were null, the branch value would be null and could never equal the
            // non-null argument.
            return when(type) {
                Image::class.simpleName?.lowercase() -> Image
                Video::class.simpleName?.lowercase() -> Video
                Audio::class.simpleName?.lowercase() -> Audio
                PDF::class.simpleName?.lowercase() -> PDF
                Tables::class.simpleName?.lowercase() -> Tables
                Presentation::class.simpleName?.lowercase() -> Presentation
                Doc::class.simpleName?.lowercase() -> Doc
                Text::class.simpleName?.lowercase() -> Text
                AlmostCode::class.simpleName?.lowercase() -> AlmostCode
                Database::class.simpleName?.lowercase() -> Database
                Archive::class.simpleName?.lowercase() -> Archive
                Executable::class.simpleName?.lowercase() -> Executable
                else -> Other
            }
        }

        /**
         * Сначала проверяет MIME-тип, затем списки расширений.
         */
        fun findByExtension(extension: String?): FileCategory {
            // Only the part before the first slash is used, and only image, video and audio return
            // early. For example, a MIME of "image/svg+xml" yields Image, while "application/pdf"
            // skips the when and drops to the extension lists. A null MIME skips this block
            // entirely.
            getMimeFromExtension(extension)?.let {
                val type = it.split("/").first()
                when (type) {
                    "image" -> return Image
                    "video" -> return Video
                    "audio" -> return Audio
                }
            }

            // A null extension matches no list and returns Other. The lists are checked in this
            // order, which would decide the result only if an extension were added to two lists;
            // at present none appears in more than one. Matching is exact, so "JPG" matches no
            // list here.
            return when (extension) {
                in Executable.extensions -> Executable
                in Tables.extensions -> Tables
                in Image.extensions -> Image
                in Text.extensions -> Text
                in Video.extensions -> Video
                in PDF.extensions -> PDF
                in Database.extensions -> Database
                in Archive.extensions -> Archive
                in Audio.extensions -> Audio
                in Presentation.extensions -> Presentation
                in AlmostCode.extensions -> AlmostCode
                in Doc.extensions -> Doc
                else -> Other
            }
        }


    }
}
