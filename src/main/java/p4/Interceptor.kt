/*
 * A suspending interceptor takes a Chain, which holds the Coil ImageRequest and a Size, and
 * returns an ImageResult.
 */
package p4

import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.size.Size

interface Interceptor {
    suspend fun intercept(chain: Chain): ImageResult

    interface Chain {
        /**
         * The request to be processed.
         */
        val request: ImageRequest

        fun size(): Size
    }
}
