package com.belbero.model.chat

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * kind defaults to "thread", matching the serial name of SubTypeChat.THREAD; it is sent even so
 * (the app's Json leaves default values out).
 */
@Serializable
class ReadAllRequest(@EncodeDefault val kind: String = "thread")
