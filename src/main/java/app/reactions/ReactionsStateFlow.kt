/*
 * Wraps a MutableStateFlow of reaction data, forwarding every flow operation to it. It adds an
 * emptiness check and a factory for a message with no reactions.
 */
package app.reactions

import kotlinx.coroutines.flow.MutableStateFlow

class ReactionsStateFlow private constructor(private val delegate: MutableStateFlow<ReactionsData>): MutableStateFlow<ReactionsData> by delegate {
    constructor(reactionsData: ReactionsData): this(MutableStateFlow(reactionsData))

    /**
     * Reads the current value, so the result changes whenever the flow is updated.
     */
    fun hasReactions() = value.reactions.isNotEmpty()

    companion object {
        fun create(messageId: Long): ReactionsStateFlow = ReactionsStateFlow(ReactionsData(messageId, emptyList()))
    }
}
