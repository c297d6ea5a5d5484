/*
 * Provides entry points that create a builder, run the caller's configuration block on it, then
 * return the built DataPoint. The three functions differ only in the builder class used:
 * DefaultListStoreBuilder for list parameters and results, DefaultStoreBuilder, or CachedLoader.
 */
package datapoint

import com.belbero.networking.LoadNotImplementedException
import io.ktor.client.HttpClient

// Default loader used until a builder sets its own; it always fails.
private val alwaysFailLoad: (suspend (Nothing?, HttpClient) -> Nothing) = { _, _ -> throw LoadNotImplementedException() }

/**
 * Typed with Nothing? and Nothing so callers can cast it to any loader type; it never returns
 * normally.
 */
fun getAlwaysFailLoad(): suspend (Nothing?, HttpClient) -> Nothing = alwaysFailLoad

fun <P: Any, R: Any> dataPointList(client: HttpClient, name: String = "", block: DataPointBuilder<List<P>, List<R>>.() -> Unit): DataPoint<List<P>, List<R>> {
    val builder: DataPointBuilder<List<P>, List<R>> = DefaultListStoreBuilder(client, name)

    builder.block()

    return builder.build()
}

fun <P: Any, R: Any> dataPoint(client: HttpClient, name: String = "", block: DataPointBuilder<P, R>.() -> Unit): DataPoint<P, R> {
    val builder: DataPointBuilder<P, R> = DefaultStoreBuilder(client, name)

    builder.block()

    return builder.build()
}

fun <P: Any, R: Any> dataPointCustom(client: HttpClient, name: String = "", block: DataPointBuilder<P, R>.() -> Unit): DataPoint<P, R> {
    val builder: DataPointBuilder<P, R> = CachedLoader(client, name)

    builder.block()

    return builder.build()
}
