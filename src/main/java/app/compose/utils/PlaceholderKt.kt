package app.compose.utils

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The fill of a piece of content that is still loading (a tag chip before its tag has loaded).
 */
@Composable
fun placeholderColor(): Color = MaterialTheme.colorScheme.surfaceVariant
