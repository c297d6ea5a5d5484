package ui.theme

import app.ui.compose.FontResources
import k0.i2_2
import k1.b1_2
import o1.E_2
import o1.n_2
import o1.t_2
import v1.h_2
import units.y_2

private val primarySpanStyle =
    h_2(h_2.a_2.b.d(), h_2.d_2.b.c())

internal val secondarySpanStyle =
    h_2(h_2.a_2.b.a(), h_2.d_2.b.b())

/**
 * Used only by extraSmall. Every other style in textTheme and BodyTextStyles uses
 * neutralSpanStyle.
 */
internal val tertiarySpanStyle =
    h_2(h_2.a_2.b.b(), h_2.d_2.b.c())

internal val neutralSpanStyle =
    h_2(h_2.a_2.b.c(), h_2.d_2.b.c())

/**
 * Only two weights are listed: E_2.b.d() with FontResources.medium and E_2.b.c() with
 * FontResources.regular. Every style in this package sets one of these two weights.
 */
internal val defaultFontFamily =
    n_2.a(
        t_2.b(FontResources.medium, E_2.b.d()),
        t_2.b(FontResources.regular, E_2.b.c()),
    )

/**
 * Fractional letter spacing goes through y_2.d with a Double literal, and whole values go through
 * y_2.f with an Int. Line height exceeds font size in every entry, for example 57 to 64 for
 * displayLarge and 12 to 16 for bodySmall.
 */
internal val textTheme =
    i2_2(
        displayLarge =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.d(),
                fontSize = y_2.f(57),
                lineHeight = y_2.f(64),
                letterSpacing = y_2.d(-0.25),
                lineHeightStyle = neutralSpanStyle,
            ),
        displayMedium =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.d(),
                fontSize = y_2.f(45),
                letterSpacing = y_2.f(0),
                lineHeight = y_2.f(52),
                lineHeightStyle = neutralSpanStyle,
            ),
        displaySmall =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.d(),
                fontSize = y_2.f(36),
                letterSpacing = y_2.f(0),
                lineHeight = y_2.f(44),
                lineHeightStyle = neutralSpanStyle,
            ),
        headlineLarge =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.c(),
                fontSize = y_2.f(32),
                letterSpacing = y_2.f(0),
                lineHeight = y_2.f(40),
                lineHeightStyle = neutralSpanStyle,
            ),
        headlineMedium =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.d(),
                fontSize = y_2.f(28),
                letterSpacing = y_2.f(0),
                lineHeight = y_2.f(36),
                lineHeightStyle = neutralSpanStyle,
            ),
        headlineSmall =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.d(),
                fontSize = y_2.f(24),
                letterSpacing = y_2.f(0),
                lineHeight = y_2.f(32),
                lineHeightStyle = neutralSpanStyle,
            ),
        titleLarge =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.c(),
                fontSize = y_2.f(18),
                letterSpacing = y_2.f(0),
                lineHeight = y_2.f(24),
                lineHeightStyle = neutralSpanStyle,
            ),
        titleMedium =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.c(),
                fontSize = y_2.f(16),
                letterSpacing = y_2.d(0.15),
                lineHeight = y_2.f(24),
                lineHeightStyle = neutralSpanStyle,
            ),
        titleSmall =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.c(),
                fontSize = y_2.f(14),
                letterSpacing = y_2.d(0.1),
                lineHeight = y_2.f(20),
                lineHeightStyle = neutralSpanStyle,
            ),
        bodyLarge =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.d(),
                fontSize = y_2.f(16),
                letterSpacing = y_2.f(0),
                lineHeight = y_2.f(24),
                lineHeightStyle = neutralSpanStyle,
            ),
        bodyMedium =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.d(),
                fontSize = y_2.f(14),
                letterSpacing = y_2.d(0.25),
                lineHeight = y_2.f(20),
                lineHeightStyle = neutralSpanStyle,
            ),
        bodySmall =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.d(),
                fontSize = y_2.f(12),
                letterSpacing = y_2.f(0),
                lineHeight = y_2.f(16),
                lineHeightStyle = neutralSpanStyle,
            ),
        labelLarge =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.c(),
                fontSize = y_2.f(14),
                letterSpacing = y_2.d(0.1),
                lineHeight = y_2.f(20),
                lineHeightStyle = neutralSpanStyle,
            ),
        labelMedium =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.c(),
                fontSize = y_2.f(12),
                letterSpacing = y_2.f(0),
                lineHeight = y_2.f(16),
                lineHeightStyle = neutralSpanStyle,
            ),
        labelSmall =
            b1_2(
                fontFamily = defaultFontFamily,
                fontWeight = E_2.b.c(),
                fontSize = y_2.f(11),
                letterSpacing = y_2.f(0),
                lineHeight = y_2.f(16),
                lineHeightStyle = neutralSpanStyle,
            ),
    )

/**
 * Builds a new b1_2 on every read, unlike the extensions below, which return the shared
 * BodyTextStyles instances. Its 11/14 metrics are tighter than labelSmall's 11/16. largeMedium and
 * titleNormal below both return regularBody, so changing that style changes both.
 */
val i2_2.extraSmall: b1_2
  get() =
      b1_2(
          fontFamily = defaultFontFamily,
          lineHeightStyle = tertiarySpanStyle,
          fontSize = y_2.f(11),
          fontWeight = E_2.b.d(),
          letterSpacing = y_2.f(0),
          lineHeight = y_2.f(14),
      )

/**
 * @see BodyTextStyles.bodyXLarge
 */
val i2_2.bodyXLarge: b1_2
  get() = BodyTextStyles.bodyXLarge

/**
 * Body + Medium
 *
 * @see BodyTextStyles.mediumBody
 */
val i2_2.bodyNormal: b1_2
  get() = BodyTextStyles.mediumBody

/**
 * @see BodyTextStyles.regularBody
 */
val i2_2.largeMedium: b1_2
  get() = BodyTextStyles.regularBody

/**
 * @see i2_2.titleNormal
 * @see BodyTextStyles.smallLabel
 */
val i2_2.labelButton: b1_2
  get() = BodyTextStyles.smallLabel

/**
 * @see BodyTextStyles.regularBody
 */
val i2_2.titleNormal: b1_2
  get() = BodyTextStyles.regularBody
