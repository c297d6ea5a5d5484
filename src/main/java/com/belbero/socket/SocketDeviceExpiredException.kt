/*
 * IllegalStateException with a fixed message reporting that the token has expired.
 */
package com.belbero.socket

class SocketDeviceExpiredException : IllegalStateException("Это случилось, токен протух")
