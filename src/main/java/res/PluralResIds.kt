package res

import androidx.annotation.PluralsRes
import app.R

/** Plural texts of the call screens. */
object PluralResIds {
    /** "%d participant(s)", the call toolbar's count. */
    @PluralsRes val participants: Int = R.plurals.recipients
}
