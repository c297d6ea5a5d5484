/*
 * Checks that ListItemDecoration draws a row's background with the row's own alpha. A plain child
 * view at half alpha, tagged with a decorated item that has a black background, is added directly
 * to the RecyclerView. A Canvas subclass records the alpha byte of the paint passed to each
 * drawRect call.
 */
package app.listcontroller

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.listcontroller2.ItemTags
import co.quateto.items.common.TextButtonItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ListItemDecorationTest {

    /** A row half faded out (as while an item animation fades it) has its background drawn half transparent too. */
    @Test
    fun aRowsBackgroundFadesWithTheRow() {
        val context = RuntimeEnvironment.getApplication()
        val recycler = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        val item = TextButtonItem(1, "Row", decorations = Decorations(backgroundColorRes = android.R.color.black))
        recycler.addView(View(context).apply {
            layoutParams = RecyclerView.LayoutParams(100, 50)
            alpha = 0.5f
            setTag(ItemTags.DECORATED_ITEM, item)
        })
        val alphas = mutableListOf<Int>()
        val canvas = object : Canvas() {
            override fun drawRect(r: Rect, paint: Paint) {
                // ushr 24 keeps the top (alpha) byte of the ARGB colour. Half of 255 is 127.5, and
                // the test expects 128 from exactly one rectangle.
                alphas += paint.color ushr 24
            }
        }
        ListItemDecoration(context, 0).onDraw(canvas, recycler, RecyclerView.State())
        assertEquals(listOf(128), alphas)
    }
}
