package ui.theme

import I0.v0_2
import k0.F_2
import k0.G_2

/**
 * Returns the same palette instance on every call; no new object is built.
 */
fun darkColors(): F_2 = darkPalette

fun lightColors(): F_2 = lightPalette

/**
 * Literals with the top bit set, such as 0xFF4254FF, are too large for Int and so are Long in
 * Kotlin, and they go through v0_2.d. 0x1FEE6B6B and 0x40000000 fit in Int and go through v0_2.b.
 */
private val lightPalette =
    G_2.j(
        // General and Branding
        primary = v0_2.d(0xFF4254FF),
        onPrimary = v0_2.d(0xFFFFFFFF),
        primaryContainer = v0_2.d(0xFFF0F4FF),
        onPrimaryContainer = v0_2.d(0xFF4254FF),
        inversePrimary = v0_2.d(0xFF515ADA),
        // Text on Background
        background = v0_2.d(0xFFF7F8FC),
        onBackground = v0_2.d(0xFF323437),
        surface = v0_2.d(0xFFFFFFFF),
        onSurface = v0_2.d(0xFF323437),
        surfaceVariant = v0_2.d(0xFFF0F1F5),
        onSurfaceVariant = v0_2.d(0xFF6F777B),
        inverseSurface = v0_2.d(0xFF202324),
        inverseOnSurface = v0_2.d(0xFFEDEDED),

        // Support Elements
        error = v0_2.d(0xFFEE6B6B),
        onError = v0_2.d(0xFFFFFFFF),
        errorContainer = v0_2.b(0x1FEE6B6B),
        onErrorContainer = v0_2.d(0xFFC84F50),
        outline = v0_2.d(0xFFE3E4E8),
        outlineVariant = v0_2.d(0xFFC5C7C8),
        scrim = v0_2.b(0x40000000),
        surfaceBright = v0_2.d(0xFFFFFFFF),
        surfaceContainer = v0_2.d(0xFFFFFFFF),
        surfaceContainerHigh = v0_2.d(0xFFFFFFFF),
        surfaceContainerHighest = v0_2.d(0xFFFFFFFF),
        surfaceContainerLow = v0_2.d(0xFFFFFFFF),
        surfaceContainerLowest = v0_2.d(0xFFFFFFFF),
        surfaceDim = v0_2.d(0xFFE9EAEE),
        )

/**
 * Each palette's inversePrimary is the other palette's primary, and inverseSurface matches the
 * other palette's surface or background. error, onError, errorContainer and scrim are the same in
 * both palettes. Here the surfaceContainer values step from 0xFF191D1E up to 0xFF303537, while
 * lightPalette sets all of them to white.
 */
private val darkPalette =
    G_2.e(
        // General and Branding
        primary = v0_2.d(0xFF515ADA),
        onPrimary = v0_2.d(0xFFEDEDED),
        primaryContainer = v0_2.d(0xFF22263D),
        onPrimaryContainer = v0_2.d(0xFF828AFA),
        inversePrimary = v0_2.d(0xFF4254FF),
        // Text on Background
        background = v0_2.d(0xFF191D1E),
        onBackground = v0_2.d(0xFFEDEDED),
        surface = v0_2.d(0xFF202324),
        onSurface = v0_2.d(0xFFEDEDED),
        surfaceVariant = v0_2.d(0xFF303537),
        onSurfaceVariant = v0_2.d(0xFF9AA0A6),
        inverseSurface = v0_2.d(0xFFF7F8FC),
        inverseOnSurface = v0_2.d(0xFF323437),
        // Support Elements
        error = v0_2.d(0xFFEE6B6B),
        onError = v0_2.d(0xFFFFFFFF),
        errorContainer = v0_2.b(0x1FEE6B6B),
        onErrorContainer = v0_2.d(0xFF972B2F),
        outline = v0_2.d(0xFF313538),
        outlineVariant = v0_2.d(0xFF4C5255),
        scrim = v0_2.b(0x40000000),
        surfaceBright = v0_2.d(0xFF313538),
        surfaceContainer = v0_2.d(0xFF25292B),
        surfaceContainerHigh = v0_2.d(0xFF2B3030),
        surfaceContainerHighest = v0_2.d(0xFF303537),
        surfaceContainerLow = v0_2.d(0xFF202324),
        surfaceContainerLowest = v0_2.d(0xFF191D1E),
        surfaceDim = v0_2.d(0xFF191D1E),
        )
