/*
 * Turns a byte channel into a lazily decoded sequence of elements. It picks the serializer from
 * the element type of the requested collection type, not from the collection type itself.
 */
package app.serialization.json

import io.ktor.serialization.kotlinx.serializerForTypeInfo
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeToSequence

internal suspend fun Json.deserializeSequence(
    channel: ByteReadChannel,
    typeInfo: TypeInfo
): Sequence<Any?> = withContext(Dispatchers.IO) {
    val inputStream = channel.toInputStream()
    val elementTypeInfo = typeInfo.elementTypeInfo()
    val deserializationStrategy = serializersModule.serializerForTypeInfo(elementTypeInfo)
    // Elements are decoded from the stream as the sequence is iterated, not all at once.
    decodeToSequence(
        stream = inputStream,
        deserializer = deserializationStrategy
    )
}
