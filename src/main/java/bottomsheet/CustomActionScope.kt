package bottomsheet

import androidx.compose.foundation.layout.ColumnScope

/** The scope of a bottom sheet's content (app.ui.bottomsheet2.BottomSheet lays it out in a column). */
typealias CustomActionScope = ColumnScope
