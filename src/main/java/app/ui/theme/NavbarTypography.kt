package app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** A screen navbar's title. */
val Typography.navbarTitle: TextStyle
    get() = titleLarge.copy(fontWeight = FontWeight.Medium, fontSize = 20.sp, lineHeight = 26.sp)

/** The navbar title while a subtitle shares the bar. */
val Typography.navbarTitleCompact: TextStyle
    get() = titleMedium.copy(fontWeight = FontWeight.Medium, fontSize = 17.sp, lineHeight = 22.sp)

/** The line under a navbar's title. */
val Typography.navbarSubtitle: TextStyle
    get() = bodySmall.copy(fontSize = 13.sp, lineHeight = 16.sp)
