/*
 * Holds four shared TextStyle values that the Typography extension getters return. All four use
 * defaultFontFamily, neutralSpanStyle and zero letter spacing. Each is a single val on an object,
 * so every caller gets the same instance, and the two 15/20 styles differ only in weight.
 */
package ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Extra text styles exposed as extensions of the typography. */
internal object BodyTextStyles {
  /**
   * Same 18/24 size and line height as textTheme.titleLarge, but with FontWeight.Medium, the weight that
   * defaultFontFamily pairs with FontResources.medium.
   */
  val bodyXLarge =
      TextStyle(
          fontFamily = defaultFontFamily,
          fontSize = 18.sp,
          fontWeight = FontWeight.Medium,
          letterSpacing = 0.sp,
          lineHeight = 24.sp,
          lineHeightStyle = neutralSpanStyle,
      )

  /**
   * 15/20 Normal, returned by both Typography.largeMedium and Typography.titleNormal, so any edit
   * here reaches both names.
   */
  val regularBody =
      TextStyle(
          fontFamily = defaultFontFamily,
          fontSize = 15.sp,
          fontWeight = FontWeight.Normal,
          letterSpacing = 0.sp,
          lineHeight = 20.sp,
          lineHeightStyle = neutralSpanStyle,
      )

  /**
   * Same 15/20 metrics as regularBody but with Medium weight, exposed as Typography.bodyNormal.
   */
  val mediumBody =
      TextStyle(
          fontFamily = defaultFontFamily,
          fontSize = 15.sp,
          fontWeight = FontWeight.Medium,
          letterSpacing = 0.sp,
          lineHeight = 20.sp,
          lineHeightStyle = neutralSpanStyle,
      )

  /**
   * 13/16 Normal, returned by Typography.labelButton; each line gets 3sp of extra height.
   */
  val smallLabel =
      TextStyle(
          fontFamily = defaultFontFamily,
          fontSize = 13.sp,
          fontWeight = FontWeight.Normal,
          letterSpacing = 0.sp,
          lineHeight = 16.sp,
          lineHeightStyle = neutralSpanStyle,
      )
}
