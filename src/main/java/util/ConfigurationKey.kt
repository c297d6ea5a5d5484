package util

import android.content.res.Configuration

/**
 * The part of a [Configuration] that makes resources resolve differently for cache keys: its
 * night mode.
 */
val Configuration.configurationKey: Int
    get() = uiMode and Configuration.UI_MODE_NIGHT_MASK
