/*
 * Pairs an extended thread with its chat counter, which may be absent.
 */
package threads2

import com.belbero.model.chat.ChatCounter
import com.belbero.model.thread.ExtendedThread

data class ThreadData(
    val extendedThread: ExtendedThread,
    val chatCounter: ChatCounter?,
)
