/*
 * Shows that an AdapterDataSource attached to a RecyclerView and its FastAdapter puts its loaded
 * items on screen, and that a later insert shows up in order. NamesSource sets its names when its
 * loader starts and inserts new items relative to the first item. shownTexts lets queued work
 * finish, then measures and lays out the recycler so that its children are the bound rows. The
 * source is attached before any rows are read and destroyed at the end.
 */
package app.listcontroller

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class AdapterDataSourceTest {

    class NameItem(val name: String) : DecoratedItem<NameItem.Holder>() {
        override val type = 1
        override val layoutRes = android.R.layout.simple_list_item_1
        override fun createViewHolder(v: View) = Holder(v)
        /**
         * Equality and hash by name let two separately built items for the same name count as the
         * same item when lists are compared.
         */
        override fun equals(other: Any?) = other is NameItem && other.name == name
        override fun hashCode() = name.hashCode()

        class Holder(view: View) : CoroutineViewHolder<NameItem>(view) {
            override fun bind(item: NameItem, payloads: List<Any>) {
                (itemView as TextView).text = item.name
            }
        }
    }

    /** Loads its names once, then inserts more after the first one when asked. */
    class NamesSource(private val names: List<String>) : AdapterDataSource<DecoratedItem<*>>() {
        override fun startLoader(): Job = loadOperation {
            applyOperation(Operation.createSet(names.map(::NameItem)))
        }

        fun insertAfterFirst(vararg more: String) = operation {
            val first = items.first()
            // The list starts with first itself and is placed relative to it at 1. The test
            // expects Anna, Boris, Clara plus Dmitri to read Anna, Dmitri, Boris, Clara.
            applyOperation(Operation.createInsertRelativeTo(listOf(first) + more.map(::NameItem), first, 1))
        }
    }

    private fun shownTexts(recycler: RecyclerView): List<String> {
        // 200 rounds of idling with 10 ms sleeps, at least two seconds in all, give the loader's
        // coroutine time to post its result to the main thread.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // An explicit measure and layout at 480 by 2000 pixels makes the recycler bind its
        // children without waiting for a frame. The test expects all four rows to fit in that
        // height.
        recycler.measure(
            View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        )
        recycler.layout(0, 0, 480, 2000)
        return (0 until recycler.childCount).map { (recycler.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun attachedSourceShowsItsItemsAndADiffInsert() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(recycler, ViewGroup.LayoutParams(480, 2000))
        val fastAdapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = fastAdapter
        val source = NamesSource(listOf("Anna", "Boris", "Clara"))

        source.attach(recycler, fastAdapter)
        assertEquals(listOf("Anna", "Boris", "Clara"), shownTexts(recycler))

        source.insertAfterFirst("Dmitri")
        assertEquals(listOf("Anna", "Dmitri", "Boris", "Clara"), shownTexts(recycler))
        source.destroy()
    }
}
