/*
 * Holds the flags and results for preparing an attachment, and each step advances it by copying:
 * withCompressed records the compression outcome, and withPreview records the preview and hash
 * results.
 */
package app.attachment

data class ProcessingOptions(
    val sendAsFile: Boolean = false,
    val requiresCompression: Boolean = false,
    val requiresPreview: Boolean = false,
    val requiresHash: Boolean = false,
    val compressed: Boolean = false,
    val previewKey: String? = null,
    val previewUri: String? = null,
    val hash: String? = null,
) {
    /**
     * Clears requiresCompression in either case, and a true result also clears sendAsFile; for
     * example, sendAsFile=true with withCompressed(true) gives sendAsFile=false and
     * compressed=true.
     */
    fun withCompressed(compressed: Boolean)
        = copy(
            sendAsFile = sendAsFile && !compressed,
            requiresCompression = false,
            compressed = compressed
        )

    /**
     * Clears both requiresPreview and requiresHash in one step, even when null values are passed.
     */
    fun withPreview(key: String?, uri: String?, hash: String?) = copy(
        requiresPreview = false,
        requiresHash = false,
        previewKey = key,
        previewUri = uri,
        hash = hash
    )

    override fun toString()
        = "Processing(sendAsFile=$sendAsFile, requiresCompression=$requiresCompression," +
            " requiresPreview=$requiresPreview, requiresHash=$requiresHash, compressed=$compressed," +
            " previewKey=$previewKey, previewUri=$previewUri, hash=$hash)"

}
