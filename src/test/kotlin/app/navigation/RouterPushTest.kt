/*
 * Pushes a plain Controller with router.pushScreen onto a root inside a Robolectric activity.
 * After the transition it checks the backstack, the pushed entry's tag, and the view's final
 * position in the container. handleBack then restores the root with its view fully visible. Each
 * step is followed by idling the main looper so the animated change finishes.
 */
package app.navigation

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouterPushTest {

    class PageController : Controller() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            FrameLayout(container.context)
    }

    @Test
    fun pushedScreenSlidesInOverTheRootAndBackOut() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        val root = PageController()
        // The root is set without idling, so the push below queues behind it.
        router.setRoot(RouterTransaction.with(root))

        val page = PageController()
        // pushScreen takes the controller itself rather than a transaction.
        router.pushScreen(page)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, router.backstackSize)
        // The tag is the controller's simple class name.
        assertEquals("PageController", router.backstack.last().tag())
        // Once the slide has run, only the pushed page's view is in the container, slid fully in.
        assertEquals(1, container.childCount)
        assertSame(page.view, container.getChildAt(0))
        // A translationX of 0 means the slide ended with the page in place.
        assertEquals(0f, page.view!!.translationX, 0f)

        router.handleBack()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, router.backstackSize)
        assertSame(root.view, container.getChildAt(0))
        // An alpha of 1 shows the root's view is back to fully visible after the pop.
        assertEquals(1f, root.view!!.alpha, 0f)
    }
}
