package app.emoji.picker

import android.text.Spannable
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.EmojiSpan
import kotlinx.coroutines.CompletableDeferred
import timber.log.Timber

object EmojiHelper {
    /**
     * Completes once. A later complete() call has no effect, so the first outcome stands.
     */
    private val readyState = CompletableDeferred<Boolean>()

    private fun isAllowedChar(char: Char): Boolean {
        return when {
            char.isLetterOrDigit() -> true
            char.isWhitespace() -> true
            char in "!@#$%^&*()_+=[]{}\\|/,./<>?~`'" -> true
            else -> false
        }
    }

    fun initEmojiCompat(config: EmojiCompat.Config?) {
        // A null config marks EmojiCompat as unavailable, so callers awaiting readiness get false
        // instead of waiting forever.
        if (config == null) {
            readyState.complete(false)
            return
        }

        // init returns the instance made earlier (by the manifest's EmojiCompatInitializer) without this config's
        // callbacks, so the callback goes on the instance, which calls it at once when it has already loaded.
        EmojiCompat.init(config).registerInitCallback(EmojiInitCallback())
    }

    /**
     * check if input only have emoji < 6
     */
    suspend fun isAllEmojiAndLessThanSix(message: CharSequence): Boolean {
        // Rejects long input before any per-character or EmojiCompat work.
        if (message.length > 70) {
            return false
        }

        // Any letter, digit, whitespace or listed punctuation disqualifies the message.
        for (index in 0 until message.length) {
            val char = message[index]
            if (isAllowedChar(char)) {
                return false
            }
        }

        // Suspends until initialization succeeds, fails, or is skipped.
        if (!readyState.await()) {
            return false
        }

        // At most 6 emoji are processed, which is enough to tell a sixth apart from five or fewer.
        val processed = EmojiCompat.get().process(
            message, 0, message.length, 6, 1
        )

        val emojiSpans =
            (processed as? Spannable)?.let { it.getSpans(0, it.length, EmojiSpan::class.java) }

        // Zero spans, or six, return false.
        return (emojiSpans?.size ?: 0) in 1..5
    }

    class EmojiInitCallback : EmojiCompat.InitCallback() {
        override fun onInitialized() {
            readyState.complete(true)
        }

        override fun onFailed(throwable: Throwable?) {
            Timber.d(throwable)
            readyState.complete(false)
        }
    }
}
