package app.promo.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Горизонтальный индикатор текущей страницы из нескольких точек.
 *
 * Принимает общее количество страниц и текущую страницу извне,
 * поэтому не содержит бизнес логики.
 */
@Composable
fun PageIndicator(
    /* Общее количество страниц. */
    count: Int,

    /* Текущая страница. */
    currentPage: Int,

    modifier: Modifier = Modifier,

    /* Радиус одной точки пагинации. */
    dotSize: Dp = 4.dp,

    /* Цвет активной точки. */
    activeColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,

    /* Цвет неактивной точки. */
    inactiveColor: Color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
) {
    // count точек диаметром dotSize * 2 и промежутки между ними того же размера
    val indicatorWidth by remember(count, dotSize) {
        // Width covers count dots, each dotSize * 2 wide, with equal gaps between them. For
        // example, 3 dots of 4dp give 8dp * 5 = 40dp.
        derivedStateOf { dotSize * 2 * (count * 2 - 1) }
    }

    // The height is a single dot diameter.
    val indicatorHeight by remember(count, dotSize) {
        derivedStateOf { dotSize * 2 }
    }

    Canvas(
        modifier = modifier
            .size(indicatorWidth, indicatorHeight)
    ) {
        // dotSize is the radius in pixels. Each dot's centre sits one radius from the top and
        // left, and centres are four radii apart.
        val size = dotSize.toPx()

        (0 until count).forEach { index ->
            drawCircle(
                color = if (index == currentPage) activeColor else inactiveColor,
                radius = size,
                center = Offset(
                    x = size + index * size * 4,
                    y = size
                )
            )
        }
    }
}
