package ui.theme

import k1.b1_2
import o1.E_2
import units.y_2

/** Extra text styles exposed as extensions of the typography. */
internal object BodyTextStyles {
  /**
   * Same 18/24 size and line height as textTheme.titleLarge, but with E_2.b.d(), the weight that
   * defaultFontFamily pairs with FontResources.medium.
   */
  val bodyXLarge =
      b1_2(
          fontFamily = defaultFontFamily,
          fontSize = y_2.f(18),
          fontWeight = E_2.b.d(),
          letterSpacing = y_2.f(0),
          lineHeight = y_2.f(24),
          lineHeightStyle = neutralSpanStyle,
      )

  /**
   * regularBody and mediumBody differ only in fontWeight. largeMedium and titleNormal both return
   * this same instance.
   */
  val regularBody =
      b1_2(
          fontFamily = defaultFontFamily,
          fontSize = y_2.f(15),
          fontWeight = E_2.b.c(),
          letterSpacing = y_2.f(0),
          lineHeight = y_2.f(20),
          lineHeightStyle = neutralSpanStyle,
      )

  val mediumBody =
      b1_2(
          fontFamily = defaultFontFamily,
          fontSize = y_2.f(15),
          fontWeight = E_2.b.d(),
          letterSpacing = y_2.f(0),
          lineHeight = y_2.f(20),
          lineHeightStyle = neutralSpanStyle,
      )

  val smallLabel =
      b1_2(
          fontFamily = defaultFontFamily,
          fontSize = y_2.f(13),
          fontWeight = E_2.b.c(),
          letterSpacing = y_2.f(0),
          lineHeight = y_2.f(16),
          lineHeightStyle = neutralSpanStyle,
      )
}
