package com.belbero.model.chat

import kotlinx.serialization.Serializable

/**
 * kind defaults to "thread", matching the serial name of SubTypeChat.THREAD.
 */
@Serializable
class ReadAllRequest(val kind: String = "thread")
