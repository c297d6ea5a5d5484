package image.transform

import android.graphics.Bitmap
import coil3.size.Size

public abstract class ImageTransformation {

    /**
     * Key that tells transformations apart in [equals] and [hashCode].
     */
    public abstract val cacheKey: String

    /**
     * Return a transformed version of [input].
     */
    public abstract suspend fun transform(input: Bitmap, size: Size): Bitmap

    /**
     * Equality depends only on cacheKey, so two different subclasses with the same key count as
     * equal.
     */
    override fun equals(other: Any?) = this === other || other is ImageTransformation && cacheKey == other.cacheKey

    override fun hashCode() = cacheKey.hashCode()

    override fun toString(): String = "${this::class.simpleName}(cacheKey=$cacheKey)"
}
