/*
 * Signals that an emoji key is missing from the name map, keeping both the key and the raw code.
 */
package com.belbero.model.emoji

class EmojiNotFoundException(
    val key: String,
    val code: String
): Exception("No name for emoji key: $key and code: $code")
