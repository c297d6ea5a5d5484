/*
 * Holds one gallery entry: the full and carousel images, the owning entity's token and position,
 * and the text shown with them.
 */
package gallery

import com.belbero.model.images.Image

data class GalleryImage(
        val attachId: Long,
        val image: Image,
        val carouselImage: Image,
        val entityToken: Any,
        val indexInEntity: Int,
        val title: String,
        val subtitle: String? = null,
        val description: String? = null,
) {

    // Combines the attachment id with the image key.
    private val uniqueKey: String = attachId.toString() + "_" + image.key

    /**
     * The key is built once at construction, so attachId 42 with image key "a" gives "42_a".
     */
    fun getUniqueKey(): String = uniqueKey

}
