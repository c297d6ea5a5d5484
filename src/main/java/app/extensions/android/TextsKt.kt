/*
 * Extension shortcuts that wrap a resource id, or any value with a styling lambda, as LazyText.
 */
package app.extensions.android

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.annotation.StringRes

fun @receiver:StringRes Int.ofResource(): LazyText = ResourceText(this)

fun <T> T.ofSpanned(spannable: (SpannableStringBuilder, Context, T) -> Unit): LazyText = SpannedText(this, spannable)
