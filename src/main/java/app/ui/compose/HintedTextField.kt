package app.ui.compose

import B0.e_2
import I0.h2_2
import androidx.compose.animation.f_2
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.E_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import k0.E0_2
import k0.M1_2
import k1.b1_2

@Composable
fun HintedTextField(
  text: String,
  hint: String,
  onTextChange: (String) -> Unit,
  textStyle: b1_2 = E0_2.c().a(),
  modifier: Modifier = Modifier,
  singleLine: Boolean = true,
) {
  val beig= E0_2.a()
  Box(
    modifier = f_2.d(
      Modifier,
      A.m_2.n(100),
    ),
    contentAlignment = e_2.h(),
  ) {
    // The caller's modifier goes to the field, not the Box; the text colour overrides only the
    // style's colour.
    R.s_2.h(
      value = text,
      onValueChange = onTextChange,
      modifier = E_2.h(modifier),
      textStyle = textStyle.c(
        color = beig.B(),
      ),
      singleLine = singleLine,
      cursorBrush = h2_2(
        beig.H(),
      ),
    )

    // The hint is drawn over the field only while it is empty.
    if (text.isEmpty()) {
      // Same style as the field so the hint lines up with typed text, only recoloured.
      M1_2.b(
        text = hint,
        color = beig.C(),
        style = textStyle,
      )
    }
  }
}
