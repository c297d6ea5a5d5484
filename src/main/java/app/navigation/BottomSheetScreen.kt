/*
 * Shows a screen's content inside a hideable bottom sheet in a CoordinatorLayout, and pops the
 * screen from the router once the sheet ends hidden. onCreateView builds the sheet in
 * STATE_HIDDEN. It then starts a coroutine that opens the sheet only after two signals complete:
 * showSignal, which is handed to the push transition, and hideSignal, which requestHide completes.
 * Clicks on the area around the sheet go through a debounced listener to onDismissRequested.
 */
package app.navigation

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

abstract class BottomSheetScreen(args: Bundle? = null) : BindableScreen(args) {
    private val showSignal = CompletableDeferred<Unit>()
    private val hideSignal = CompletableDeferred<Unit>()
    private var behavior: BottomSheetBehavior<FrameLayout>? = null

    protected open fun keepsBackground(): Boolean = false

    /** Whether the sheet opens fully expanded rather than half. */
    open fun isFullyExpanded(): Boolean = false

    init {
        // showSignal goes to the push transition as its pending continuation; nothing else in this
        // class completes it.
        val enterTransition = BottomSheetTransition(duration = 100L, removesFromViewOnPush = false)
        enterTransition.pendingContinuation = this@BottomSheetScreen.showSignal
        overridePushHandler(enterTransition)
        val exitTransition = BottomSheetTransition(duration = 200L)
        overridePopHandler(exitTransition)
    }

    /**
     * Completing an already completed CompletableDeferred has no effect, so only the first call
     * counts.
     */
    protected fun requestHide() { hideSignal.complete(Unit) }

    protected open fun onDismissRequested() { router.popCurrentController() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: android.os.Bundle?): android.view.View {
        val root = inflater.inflate(R.layout.l_screen_bottom_sheet, container, false) as CoordinatorLayout
        val sheet = root.findViewById<FrameLayout>(R.id.bottomSheet)!!
        if (!keepsBackground()) {
            sheet.background = null
            sheet.setPadding(0, 0, 0, 0)
        }

        root.setOnClickListener(DebouncedClickListener(DEBOUNCE_DURATION, false, this))

        this@BottomSheetScreen.behavior = BottomSheetBehavior.from(sheet)

        behavior?.let { bh ->
            bh.isHideable = true
            // The state is set before the callback below is added, so this initial STATE_HIDDEN
            // cannot trigger a pop.
            bh.state = BottomSheetBehavior.STATE_HIDDEN
            bh.peekHeight = this@BottomSheetScreen.computePeekHeight(container)

            bh.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: android.view.View, slideOffset: Float) {}

                override fun onStateChanged(bottomSheet: android.view.View, newState: Int) {
                    // Reaching STATE_HIDDEN by any route calls popCurrentController(), the same call the default
                    // onDismissRequested makes.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) router.popCurrentController()
                }
            })

            // The sheet opens (half or, with isFullyExpanded, fully) only after both signals complete, in any
            // order. requestHide alone has no effect until showSignal completes.
            immediateScope.launch {
                showSignal.await()
                hideSignal.await()
                // isFullyExpanded is read here, once both signals have completed, not when the
                // view is created.
                bh.state = if (isFullyExpanded()) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_HALF_EXPANDED
            }
        }

        // The subclass layout takes the sheet as parent for its layout params but is attached only
        // by addView.
        sheet.addView(inflater.inflate(binding.layoutRes, sheet, false))

        return root
    }

    private fun computePeekHeight(view: android.view.View): Int {
        val screenHeight = view.context.resources.displayMetrics.heightPixels
        // Multiplying before dividing keeps integer precision: a display 2400 px tall gives 2400 *
        // 2 / 3 = 1600 px.
        return screenHeight * 2 / 3
    }

    /**
     * Acts on a click only when more than intervalMs have passed since the last accepted click.
     * With updateOnEveryClick, the window restarts on every click, ignored ones included. Example
     * with 300 ms: clicks at 1000, 1200 and 1301 ms call onDismissRequested at 1000 and 1301 only.
     */
    private class DebouncedClickListener(
        private val intervalMs: Long,
        private val updateOnEveryClick: Boolean,
        private val screen: BottomSheetScreen,
    ) : android.view.View.OnClickListener {
        private var lastClickTime = 0L

        override fun onClick(view: android.view.View) {
            val now = SystemClock.elapsedRealtime()
            if (now > lastClickTime + intervalMs) {
                lastClickTime = now
                screen.onDismissRequested()
            }
            if (updateOnEveryClick) lastClickTime = now
        }
    }

    companion object {
        private const val DEBOUNCE_DURATION = 300L
    }
}
