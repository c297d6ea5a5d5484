package request.dsl

import Cf.c_2
import Hf.z_2

fun z_2.addStringParam(name: String, value: String?) {

    // Null and blank values are skipped, so an empty string is never sent.
    if (value != null && value.isNotBlank()) f(name, value)
}

fun z_2.addObjectParam(name: String, value: Any?) {

    if (value != null) f(name, value.toString())
}

fun z_2.addPositiveLong(name: String, value: Long?) {

    // Zero and negative values are skipped along with null.
    if (value != null && value > 0) f(name, value.toString())
}

fun c_2.addStringHeader(name: String, value: String?) = i().k().addStringParam(name, value)

fun c_2.addObjectHeader(name: String, value: Any?) = i().k().addObjectParam(name, value)

/**
 * Unlike addHeaderList, this passes the values even when the vararg is empty.
 */
fun c_2.addHeaders(key: String, vararg values: Any) {

    i().k().e(key, values.map { it.toString() })
}

fun c_2.addHeaderList(key: String, value: Collection<Any>?) {

    // A null or empty collection adds nothing.
    if (value != null && value.isNotEmpty()) {
        i().k().e(key, value.map { it.toString() })
    }
}
