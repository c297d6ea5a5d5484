/*
 * Separator choices, each holding the string resource placed between date and time.
 */
package app.phone

import androidx.annotation.StringRes
import app.R

enum class Separator(@StringRes val resId: Int) { COMMA(R.string.separatorComma), IN(R.string.separatorIn) }
