package p4

import coil3.request.ImageRequest as h_2
import coil3.request.ImageResult as i_2
import coil3.size.Size

interface b_2 {
    /**
     * Receives the chain, whose request is the one to be processed.
     */
    suspend fun a(chain: a_2): i_2

    interface a_2 {
        /**
         * The request to be processed.
         */
        val request: h_2

        fun a(): Size
    }
}
