package imageloading

class ParsedUri(
    private val data: String,
    val separator: String,
    val scheme: String,
    val authority: String,
    val path: String,
    private val query: String,
    private val fragment: String,
) {
    /**
     * Equality and hash use only data, so instances with the same string are equal whatever their
     * parsed parts.
     */
    override fun equals(other: Any?) = this === other || (other is ParsedUri && other.data == data)

    override fun hashCode() = data.hashCode()

    override fun toString() = data
}

/**
 * The path of a file URI, or null when the URI has no path.
 */
fun ParsedUri.filePath(): String? = path.ifEmpty { null }
