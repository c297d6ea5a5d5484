/*
 * Extensions for keys with colon-separated modifiers: thumbKey appends "[thumb]", isThumbKey
 * detects it, and stripModifiers returns the base key.
 */
package com.belbero.model.images

private const val MODIFIER_SEPARATOR = ":"
private const val MODIFIER_THUMB = "[thumb]"

fun String.isThumbKey() = split(MODIFIER_SEPARATOR).contains(MODIFIER_THUMB)

/**
 * For "a:[thumb]" this gives "a"; a key with no separator comes back whole.
 */
fun String.stripModifiers() = split(MODIFIER_SEPARATOR).first()

fun String.thumbKey() = "$this$MODIFIER_SEPARATOR$MODIFIER_THUMB"
