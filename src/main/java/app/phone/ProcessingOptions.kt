package app.phone

import androidx.annotation.StringRes
import app.R

/**
 * String resources for the size units that file sizes are shown in.
 */
object ProcessingOptions {
    @StringRes val unitBytes: Int = R.string.size_unit_bytes
    @StringRes val unitKilobytes: Int = R.string.size_unit_kilobytes
    @StringRes val unitMegabytes: Int = R.string.size_unit_megabytes
    @StringRes val unitGigabytes: Int = R.string.size_unit_gigabytes
}
