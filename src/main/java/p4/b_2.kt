package p4

import u4.h_2
import u4.i_2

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

        fun a(): v4.i_2
    }
}
