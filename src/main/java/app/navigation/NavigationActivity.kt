/*
 * Hosts a Conductor Router in the activity's main container, sets the root screen on first
 * creation, routes back presses to the router and draws the system bars edge to edge. The router
 * and its container are resolved lazily. onCreate stores the saved state before setupBackHandler
 * first touches the router, so a restored back stack is reused.
 */
package app.navigation

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.R
import app.phone.isAtLeastQ
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import ui.view.applySavedTheme

abstract class NavigationActivity : AppCompatActivity(R.layout.l_main) {

    private val contentView: Lazy<ViewGroup> = lazy { findContentView() }

    private var savedRouterState: Bundle? = null

    private val router: Lazy<Router> = lazy { createRouter() }

    abstract fun getScreen(): BaseScreen

    fun getContentView(): ViewGroup = contentView.value

    protected fun getRouter(): Router = router.value

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, which inflates the layout given to the constructor.
        applySavedTheme()
        super.onCreate(savedInstanceState)

        // Must be set before setupBackHandler, whose getRouter call creates the router from this
        // bundle. After a restore, the bundle carries the old back stack, so no new root is set.
        savedRouterState = savedInstanceState
        setupBackHandler()
        setupSystemBars()
    }

    private fun findContentView(): ViewGroup {
        return findViewById<ViewGroup>(R.id.main_screen_container)!!
    }

    private fun createRouter(): Router {
        // savedRouterState is read only at this first access of the lazy router.
        return Conductor.attachRouter(this, getContentView(), savedRouterState)
    }

    private fun setupSystemBars() {
        enableEdgeToEdge(
            navigationBarStyle =
                SystemBarStyle.auto(
                    lightScrim = Color.TRANSPARENT,
                    darkScrim = Color.TRANSPARENT,
                )
        )

        // Before API 26 the navigation bar can't use dark icons, so light mode gets a solid color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES
        ) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.navigation_bar)
        }

        if (isAtLeastQ()) {
            // Without this, Android 10 and later may draw its own contrast scrim behind the
            // transparent navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
    }

    private fun setupBackHandler() {
        // getScreen() is called only when the router has no root yet, so it need not run on every create.
        if (!getRouter().hasRootController()) {
            getRouter().setRootScreen(getScreen())
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When handleBack() returns false, back closes the activity.
                if (!getRouter().handleBack()) {
                    finish()
                }
            }
        })
    }
}
