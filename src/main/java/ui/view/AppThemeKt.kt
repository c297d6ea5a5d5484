/*
 * Saves the chosen AppCompat night mode in the default shared preferences and applies it; with
 * nothing saved, -1 is passed on unchanged.
 */
package ui.view

import android.content.Context
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatDelegate

val Context.appTheme get() = PreferenceManager.getDefaultSharedPreferences(this).getInt("KEY_APP_THEME", -1)

fun Context.setAppTheme(@AppCompatDelegate.NightMode theme: Int) {
    val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
    editor.putInt("KEY_APP_THEME", theme)
    // apply() writes to disk in the background, so a read right after still returns the new value.
    editor.apply()
}

fun Context.applySavedTheme() {
    val currentMode = appTheme
    AppCompatDelegate.setDefaultNightMode(currentMode)
}
