/*
 * Builds one light and one dark Material 3 ColorScheme from fixed ARGB literals and hands them out
 * through lightColors() and darkColors(). Roles not named here, such as secondary or tertiary,
 * take the default parameter values of lightColorScheme and darkColorScheme. Both palettes share
 * the same error, onError, errorContainer and scrim. Each palette's inverse roles reuse the other
 * palette's colors, so changing a base color in one may call for the matching inverse in the
 * other. errorContainer's alpha 0x1F is 31 of 255, about 12% over what lies beneath, and scrim's
 * 0x40 is about 25% black.
 */
package ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme

/**
 * Returns the one darkPalette instance on every call, so all callers share a single ColorScheme
 * rather than building a new one.
 */
fun darkColors(): ColorScheme = darkPalette

/**
 * Like darkColors(), returns the same lightPalette instance each time.
 */
fun lightColors(): ColorScheme = lightPalette

/**
 * Literals with the top bit set, such as 0xFF4254FF, are too large for Int and so are Long in
 * Kotlin, and they go through Color(Long). 0x1FEE6B6B and 0x40000000 fit in Int and go through Color(Int).
 */
private val lightPalette =
    lightColorScheme(
        // General and Branding
        primary = Color(0xFF4254FF),
        onPrimary = Color(0xFFFFFFFF),
        primaryContainer = Color(0xFFF0F4FF),
        onPrimaryContainer = Color(0xFF4254FF),
        inversePrimary = Color(0xFF515ADA),
        // Text on Background
        background = Color(0xFFF7F8FC),
        onBackground = Color(0xFF323437),
        surface = Color(0xFFFFFFFF),
        onSurface = Color(0xFF323437),
        surfaceVariant = Color(0xFFF0F1F5),
        onSurfaceVariant = Color(0xFF6F777B),
        inverseSurface = Color(0xFF202324),
        inverseOnSurface = Color(0xFFEDEDED),

        // Support Elements
        error = Color(0xFFEE6B6B),
        onError = Color(0xFFFFFFFF),
        errorContainer = Color(0x1FEE6B6B),
        onErrorContainer = Color(0xFFC84F50),
        outline = Color(0xFFE3E4E8),
        outlineVariant = Color(0xFFC5C7C8),
        scrim = Color(0x40000000),
        surfaceBright = Color(0xFFFFFFFF),
        surfaceContainer = Color(0xFFFFFFFF),
        surfaceContainerHigh = Color(0xFFFFFFFF),
        surfaceContainerHighest = Color(0xFFFFFFFF),
        surfaceContainerLow = Color(0xFFFFFFFF),
        surfaceContainerLowest = Color(0xFFFFFFFF),
        surfaceDim = Color(0xFFE9EAEE),
        )

/**
 * Its inversePrimary 0xFF4254FF is the light primary, and inverseSurface and inverseOnSurface
 * equal the light background and onBackground. The surface containers step up from 0xFF191D1E
 * (Lowest, also background and surfaceDim) through 0xFF202324, 0xFF25292B and 0xFF2B3030 to
 * 0xFF303537 (Highest). The light palette sets all five containers to white.
 */
private val darkPalette =
    darkColorScheme(
        // General and Branding
        primary = Color(0xFF515ADA),
        onPrimary = Color(0xFFEDEDED),
        primaryContainer = Color(0xFF22263D),
        onPrimaryContainer = Color(0xFF828AFA),
        inversePrimary = Color(0xFF4254FF),
        // Text on Background
        background = Color(0xFF191D1E),
        onBackground = Color(0xFFEDEDED),
        surface = Color(0xFF202324),
        onSurface = Color(0xFFEDEDED),
        surfaceVariant = Color(0xFF303537),
        onSurfaceVariant = Color(0xFF9AA0A6),
        inverseSurface = Color(0xFFF7F8FC),
        inverseOnSurface = Color(0xFF323437),
        // Support Elements
        error = Color(0xFFEE6B6B),
        onError = Color(0xFFFFFFFF),
        errorContainer = Color(0x1FEE6B6B),
        onErrorContainer = Color(0xFF972B2F),
        outline = Color(0xFF313538),
        outlineVariant = Color(0xFF4C5255),
        scrim = Color(0x40000000),
        surfaceBright = Color(0xFF313538),
        surfaceContainer = Color(0xFF25292B),
        surfaceContainerHigh = Color(0xFF2B3030),
        surfaceContainerHighest = Color(0xFF303537),
        surfaceContainerLow = Color(0xFF202324),
        surfaceContainerLowest = Color(0xFF191D1E),
        surfaceDim = Color(0xFF191D1E),
        )
