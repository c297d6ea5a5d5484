/*
 * Null-tolerant checks that treat null and -1 or lower as undefined, and 0 or more as defined.
 */
package app.phone

fun Int?.isIntDefined() = this != null && this > -1

fun Long?.isLongDefined() = this != null && this > -1

fun Long?.hasLongValue() = this != null && this > -1

fun Int?.isIntUndefined() = this == null || this <= -1

fun Long?.isLongUndefined() = this == null || this <= -1
