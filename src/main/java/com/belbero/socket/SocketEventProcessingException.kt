/*
 * Wraps a socket event-processing failure, keeping the original throwable as its cause and an
 * optional message.
 */
package com.belbero.socket

class SocketEventProcessingException(
    cause: Throwable,
    message: String? = null
) : RuntimeException(message, cause)
