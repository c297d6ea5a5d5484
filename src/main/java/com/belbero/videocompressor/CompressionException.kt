/*
 * Exception that carries a message and an optional underlying cause.
 */
package com.belbero.videocompressor

class CompressionException(
    override val message: String?,
    override val cause: Throwable?
) : Exception()
