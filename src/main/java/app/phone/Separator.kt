package app.phone

import androidx.annotation.StringRes
import app.R.string as ProcessingOptions

/**
 * resId is a string resource placed between date and time by formatWithSeparator, quoted as a
 * literal.
 */
enum class Separator(@StringRes val resId: Int) { COMMA(ProcessingOptions.separatorComma), IN(ProcessingOptions.separatorIn) }
