/*
 * Loads a table of emoji names keyed by code points from a bundled JSON asset, then uses it to
 * turn an emoji string into an Emoji.System. emojiFromCode needs the map that emojiMapper returns,
 * and reports any error as a failed Result instead of throwing.
 */
package com.belbero.model.emoji

import android.content.Context
import app.json.joda.createJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.decodeFromStream
import timber.log.Timber

/**
 * Runs on the IO dispatcher because it reads and parses the whole asset, and use closes the stream
 * even when decoding fails.
 */
suspend fun Context.emojiMapper(): Map<String, String> = withContext(Dispatchers.IO) {
    assets
        .open("default_emojis_mapper.json")
        .use { inputStream ->
            createJson().decodeFromStream(
                MapSerializer(String.serializer(), String.serializer()),
                inputStream
            )
        }
}

fun emojiFromCode(code: String, mapper: Map<String, String>): Result<Emoji> {
    return try {
        // Mapper keys are the code points as lowercase hex of at least 4 digits, joined by '-'
        val key = mutableListOf<String>().run {
            var index = 0

            while (index < code.length) {
                val codePoint = code.codePointAt(index)
                add(Integer.toHexString(codePoint).padStart(4, '0').lowercase())
                // Stepping by charCount keeps a surrogate pair as one code point, so U+1F44D
                // U+1F3FD gives "1f44d-1f3fd" and U+A9 pads to "00a9".
                index += Character.charCount(codePoint)
            }

            joinToString("-")
        }

        // A missing key throws, so the catch below logs it and returns it as the failure.
        val name = mapper[key] ?: throw EmojiNotFoundException(key, code)

        Result.success(
            Emoji.System(
                name = name,
                code = code
            )
        )
    } catch (e: Exception) {
        e.printStackTrace()
        Timber.e(e, "Didn't succeed to get emoji from code: $code")

        Result.failure(e)
    }
}
