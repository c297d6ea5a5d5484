package app.serialization.json

import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KClass

/**
 * The type info of the first type argument, e.g. of `Foo` for `List<Foo>`.
 */
internal fun TypeInfo.elementTypeInfo(): TypeInfo {
    val elementType = kotlinType!!.arguments[0].type!!
    return TypeInfo(elementType.classifier as KClass<*>, elementType)
}
