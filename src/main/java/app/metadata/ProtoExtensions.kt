package app.metadata

import kotlin.reflect.jvm.internal.impl.protobuf.h_2

fun <M : h_2.d_2<M>, T> h_2.d_2<M>.getExtensionOrNull(
    extension: h_2.f_2<M, T>
): T? {
    return if (r(extension)) o(extension) else null
}

fun <M : h_2.d_2<M>, T> h_2.d_2<M>.getElementOrNull(
    extension: h_2.f_2<M, List<T>>,
    index: Int
): T? {
    // An index at or past the element count gives null.
    return if (index < q(extension)) p(extension, index) else null
}
