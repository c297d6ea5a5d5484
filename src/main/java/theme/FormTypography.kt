package theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle

/** Style of a form field's label (the files field's title above its files). */
val Typography.formLabel: TextStyle
    get() = bodyLarge

/** Style of a form field's hint or error line under the field. */
val Typography.formHint: TextStyle
    get() = bodySmall
