package app.messenger.component

import app.message.task.MarkupContent
import app.message.task.MessageContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A custom [Flow] implementation that transforms the content of a source [Flow] from [MessageContent] to [MarkupContent].
 *
 * This flow acts as a lightweight wrapper, applying a mapping transformation to every item
 * emitted by the upstream [upstream] flow.
 *
 * @property upstream The original flow containing [MessageContent] objects.
 */
class ContentMappingFlow(
    private val upstream: Flow<MessageContent>,
) : Flow<MarkupContent> {

    /**
     * Collects items from the [upstream] flow, applies the mapping logic, and forwards the result
     * to the provided [collector].
     *
     * @param collector The flow collector that will receive the mapped [MarkupContent] objects.
     */
    override suspend fun collect(collector: FlowCollector<MarkupContent>) {
        // Each collect call starts a separate collection of upstream, so nothing is cached or
        // shared between collectors.
        upstream.collect(ContentMappingCollector(collector))
    }

    /**
     * A [FlowCollector] implementation responsible for the actual item-by-item transformation.
     *
     * It receives a [MessageContent] from the upstream flow, extracts the required [MarkupContent],
     * and emits that new value to the downstream [collector].
     *
     * @property collector The downstream collector to forward the transformed value to.
     */
    class ContentMappingCollector(
        private val collector: FlowCollector<MarkupContent>,
    ) : FlowCollector<MessageContent> {
        /**
         * Receives a [MessageContent] item and emits its [MarkupContent] component to the downstream collector.
         *
         * @param value The [MessageContent] object received from the upstream flow.
         */
        override suspend fun emit(value: MessageContent) {
            // Exactly one value is emitted per upstream item, duplicates included, and this
            // suspends until the downstream collector accepts it.
            collector.emit(value.markupContent)
        }
    }
}
