/*
 * Returns the display density scale factor from this context's resources.
 */
package app.svg

import android.content.Context

fun Context.getDensity(): Float {
    return resources.displayMetrics.density
}
