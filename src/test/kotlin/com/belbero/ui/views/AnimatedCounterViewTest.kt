/*
 * Checks AnimatedCounterView's cap: after setting 1500, the text of every visible TextView child
 * is read, and exactly one, "999+", is expected.
 */
package com.belbero.ui.views

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnimatedCounterViewTest {

    /** The chat's new messages counter caps a count over 999 as "999+". */
    @Test
    fun aCountOver999IsShownCapped() {
        val counter = AnimatedCounterView(RuntimeEnvironment.getApplication())
        counter.setCounterValue(1500)
        // Each child is cast to TextView, so a child of any other type fails the test.
        val shown = (0 until counter.childCount).map { counter.getChildAt(it) as TextView }
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        assertEquals(listOf("999+"), shown)
    }
}
