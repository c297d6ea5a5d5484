package ui.theme

import C.z_2
import I0.u0_2
import I0.v0_2
import androidx.compose.foundation.s_2
import androidx.compose.runtime.Composable
import app.compose.utils.getDefaultTheme
import k0.F0_2
import k0.F_2
import k0.S_2
import k0.e1_2
import o0.I_2

@Composable
fun PachcaTheme(darkTheme: Boolean = z_2.a(), content: @Composable () -> Unit) {
  val colors = if (darkTheme) darkColors() else lightColors()
  F0_2.a(
    colorScheme = colors,
    typography = textTheme,
  ) {
    I_2.d(
      e1_2.a().d(getDefaultTheme()),
      s_2.c().d(e1_2.c(color = colors.C())),
      S_2.a().d(colors.B()),
    ) {
      content()
    }
  }
}

// Extra colors that depend on the system dark mode setting
val F_2.outlineDim: u0_2
  /**
   * These getters call z_2.a() themselves and ignore the darkTheme passed to PachcaTheme, so
   * overriding darkTheme does not switch them.
   */
  @Composable get() = v0_2.d(if (z_2.a()) 0xFF2B3030 else 0xFFEDEEF2)

val F_2.onSurfacePrimary: u0_2
  @Composable get() = v0_2.d(if (z_2.a()) 0xFF828AFA else 0xFF4254FF)

val F_2.icon: u0_2
  /**
   * icon and onSurfaceVariantIcon hold identical values, but they are separate getters, so
   * changing one leaves the other unchanged.
   */
  @Composable get() = v0_2.d(if (z_2.a()) 0xFF687176 else 0xFF8C9092)

val F_2.onSurfaceVariantIcon: u0_2
  @Composable get() = v0_2.d(if (z_2.a()) 0xFF687176 else 0xFF8C9092)
