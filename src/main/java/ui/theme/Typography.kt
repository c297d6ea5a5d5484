/*
 * Builds the app's text styling from two font resources. defaultFontFamily maps
 * FontResources.medium and FontResources.regular to their weights, and four LineHeightStyle values
 * set where extra line height goes and what is trimmed. textTheme fills all fifteen Material 3
 * Typography slots with that family and neutralSpanStyle. Six extension properties on Typography
 * never read their receiver, so they return the same styles whichever Typography they are called
 * on. Five of them forward to BodyTextStyles, whose vals read defaultFontFamily and
 * neutralSpanStyle when that object is first used. extraSmall alone uses tertiarySpanStyle.
 */
package ui.theme

import app.ui.compose.FontResources
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

/**
 * Alignment.Bottom puts all of a line's extra height above the glyphs, and Trim.Both drops the
 * extra space above the first line and below the last. For 16sp text at 24sp line height, each
 * line gets 8sp above its glyphs, and the first line's 8sp is trimmed away.
 */
private val primarySpanStyle =
    LineHeightStyle(LineHeightStyle.Alignment.Bottom, LineHeightStyle.Trim.Both)

/**
 * Alignment.Top puts all extra height below the glyphs. Trim.LastLineBottom removes only the space
 * under the last line and keeps any space above the first. At 16sp on 24sp, each line but the last
 * keeps 8sp below.
 */
internal val secondarySpanStyle =
    LineHeightStyle(LineHeightStyle.Alignment.Top, LineHeightStyle.Trim.LastLineBottom)

/**
 * Alignment.Center splits the extra height evenly, and Trim.Both drops the half above the first
 * line and the half below the last. extraSmall is 11sp on 14sp, so each line gets 1.5sp above and
 * 1.5sp below. A one-line label keeps neither half.
 */
internal val tertiarySpanStyle =
    LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both)

/**
 * Alignment.Proportional splits each line's extra height in the ratio of the font's ascent to
 * descent rather than evenly, and Trim.Both removes the portions above the first line and below
 * the last. Every TextStyle here and in BodyTextStyles except extraSmall uses it, and
 * defaultLineHeightStyle returns it. Changing it therefore shifts nearly all text at once: for
 * example, titleMedium's 8sp per line (16 on 24) and smallLabel's 3sp (13 on 16).
 */
internal val neutralSpanStyle =
    LineHeightStyle(LineHeightStyle.Alignment.Proportional, LineHeightStyle.Trim.Both)

/** The line height style of the app's text (buttons' labels included). */
val defaultLineHeightStyle: LineHeightStyle get() = neutralSpanStyle

/**
 * Only two weights are listed: FontWeight.Medium with FontResources.medium and FontWeight.Normal with
 * FontResources.regular. Every style in this package sets one of these two weights.
 */
internal val defaultFontFamily =
    FontFamily(
        Font(FontResources.medium, FontWeight.Medium),
        Font(FontResources.regular, FontWeight.Normal),
    )

/**
 * Fractional letter spacing is written with a Double literal, and whole values
 * with an Int. Line height exceeds font size in every entry, for example 57 to 64 for
 * displayLarge and 12 to 16 for bodySmall.
 */
internal val textTheme =
    Typography(
        displayLarge =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 57.sp,
                lineHeight = 64.sp,
                letterSpacing = -0.25.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        displayMedium =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 45.sp,
                letterSpacing = 0.sp,
                lineHeight = 52.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        displaySmall =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 36.sp,
                letterSpacing = 0.sp,
                lineHeight = 44.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        headlineLarge =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Normal,
                fontSize = 32.sp,
                letterSpacing = 0.sp,
                lineHeight = 40.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        headlineMedium =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 28.sp,
                letterSpacing = 0.sp,
                lineHeight = 36.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        headlineSmall =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 24.sp,
                letterSpacing = 0.sp,
                lineHeight = 32.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        titleLarge =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Normal,
                fontSize = 18.sp,
                letterSpacing = 0.sp,
                lineHeight = 24.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        titleMedium =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Normal,
                fontSize = 16.sp,
                letterSpacing = 0.15.sp,
                lineHeight = 24.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        titleSmall =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Normal,
                fontSize = 14.sp,
                letterSpacing = 0.1.sp,
                lineHeight = 20.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        bodyLarge =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp,
                letterSpacing = 0.sp,
                lineHeight = 24.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        bodyMedium =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp,
                letterSpacing = 0.25.sp,
                lineHeight = 20.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        bodySmall =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Medium,
                fontSize = 12.sp,
                letterSpacing = 0.sp,
                lineHeight = 16.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        labelLarge =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Normal,
                fontSize = 14.sp,
                letterSpacing = 0.1.sp,
                lineHeight = 20.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        labelMedium =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Normal,
                fontSize = 12.sp,
                letterSpacing = 0.sp,
                lineHeight = 16.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
        labelSmall =
            TextStyle(
                fontFamily = defaultFontFamily,
                fontWeight = FontWeight.Normal,
                fontSize = 11.sp,
                letterSpacing = 0.sp,
                lineHeight = 16.sp,
                lineHeightStyle = neutralSpanStyle,
            ),
    )

/**
 * Builds a new TextStyle on every read, unlike the extensions below, which return the shared
 * BodyTextStyles instances. Its 11/14 metrics are tighter than labelSmall's 11/16. largeMedium and
 * titleNormal below both return regularBody, so changing that style changes both.
 */
val Typography.extraSmall: TextStyle
  get() =
      TextStyle(
          fontFamily = defaultFontFamily,
          lineHeightStyle = tertiarySpanStyle,
          fontSize = 11.sp,
          fontWeight = FontWeight.Medium,
          letterSpacing = 0.sp,
          lineHeight = 14.sp,
      )

/**
 * @see BodyTextStyles.bodyXLarge
 */
val Typography.bodyXLarge: TextStyle
  get() = BodyTextStyles.bodyXLarge

/**
 * Body + Medium
 *
 * @see BodyTextStyles.mediumBody
 */
val Typography.bodyNormal: TextStyle
  get() = BodyTextStyles.mediumBody

/**
 * @see BodyTextStyles.regularBody
 */
val Typography.largeMedium: TextStyle
  get() = BodyTextStyles.regularBody

/**
 * @see Typography.titleNormal
 * @see BodyTextStyles.smallLabel
 */
val Typography.labelButton: TextStyle
  get() = BodyTextStyles.smallLabel

/**
 * @see BodyTextStyles.regularBody
 */
val Typography.titleNormal: TextStyle
  get() = BodyTextStyles.regularBody
