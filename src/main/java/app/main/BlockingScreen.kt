/*
 * Shows a full-screen blocking message whose icon, title, subtitle and button texts all come from
 * the Blocking value given to it. That value is saved in the args by name, so the Bundle
 * constructor can rebuild the screen. A help button appears only when the value has a help URL,
 * and it opens that URL in a custom tab warmed up on attach. The action button either starts an
 * in-app update, falling back to the store app, or clears the active user and navigates to
 * MainScreen. The bootstrap view model is created on first use and destroyed after this controller
 * is destroyed.
 */
package app.main

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.Controller
import app.extensions.android.findAppCompatActivity
import logging.Logger
import app.navigation.BaseViewModel
import app.navigation.BindableScreen
import app.phone.openInCustomTab
import app.phone.warmUpCustomTabs
import com.belbero.pachca.R
import com.google.android.material.button.MaterialButton
import com.belbero.main.screen.BootstrapViewModel
import com.belbero.model.bootstrap.Blocking
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.launch
import messaging.InAppUpdater
import org.koin.core.component.inject

class BlockingScreen(
    private val blocking: Blocking
) : BindableScreen(
    args = bundleOf(ARG_BLOCKING to blocking.name)
) {

    companion object {
        private const val ARG_BLOCKING = "ARG_BLOCKING"
    }

    /**
     * Rebuilds the screen from saved args; a missing name falls back to UNKNOWN, while a name that
     * matches no Blocking constant makes valueOf throw.
     */
    constructor(args: Bundle) : this(
        Blocking.valueOf(args.getString(ARG_BLOCKING) ?: Blocking.UNKNOWN.name)
    )

    private val storeViewModel: InAppUpdater by inject()

    /**
     * Only the sign-out branch of the action button reads this, so the view model is fetched from
     * Koin on first click, and the listener added here destroys it in this controller's
     * postDestroy.
     */
    private val bootstrapViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<BootstrapViewModel>().also {
            addLifecycleListener(DestroyOnCloseAction(it))
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        warmUpCustomTabs(view.context)
    }

    override fun createBinding() = bindLayout(
        layoutRes = R.layout.blocking_screen
    ) { rootView ->
        rootView.findViewById<ImageView>(R.id.icon)!!.setImageResource(blocking.iconRes)
        rootView.findViewById<TextView>(R.id.title)!!.setText(blocking.titleRes)
        rootView.findViewById<TextView>(R.id.subtitle)!!.setText(blocking.subtitleRes)
        // Resource ids are positive, so a value of 0 or less means there is no help link and the
        // button keeps its layout visibility.
        if (blocking.helpUrlRes > 0) {
            val helpButton = rootView.findViewById<MaterialButton>(R.id.help_button)!!
            helpButton.visibility = View.VISIBLE
            helpButton.setText(blocking.helpTitleRes)
            var lastClickTime = 0L
            helpButton.setOnClickListener { view ->
                // Ignore clicks that follow the previous one within 300 ms
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // The check is strictly greater than 300 ms: after an accepted click at 1000, a
                // click at 1300 is dropped and one at 1301 is accepted.
                if (lastClickTime + 300L < elapsedRealtime) {
                    lastClickTime = elapsedRealtime
                    val url = view.context.getString(blocking.helpUrlRes)
                    Uri.parse(url).openInCustomTab(view.context)
                }
            }
        }
        rootView.findViewById<MaterialButton>(R.id.action_button)!!.apply {
            // Adds the navigation bar inset as a margin so the button is laid out clear of the
            // bar.
            applyInsetter {
                type(navigationBars = true) {
                    margin()
                }
            }
            setText(blocking.actionTitleRes)
            // Only UPDATE_REQUIRED starts the update flow; every other Blocking value signs the
            // user out instead.
            if (blocking == Blocking.UPDATE_REQUIRED) {
                var lastClickTime = 0L
                setOnClickListener {
                    // Ignore clicks that follow the previous one within 300 ms
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    if (lastClickTime + 300L < elapsedRealtime) {
                        lastClickTime = elapsedRealtime
                        checkUpdates(this@bindLayout.context)
                    }
                }
            } else {
                var lastClickTime = 0L
                setOnClickListener {
                    // Ignore clicks that follow the previous one within 300 ms
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    if (lastClickTime + 300L < elapsedRealtime) {
                        lastClickTime = elapsedRealtime
                        // The active user is cleared before navigating, so MainScreen opens after
                        // that state is gone.
                        mainScope.launch {
                            bootstrapViewModel.clearActiveUser()
                            navigate(MainScreen(), router, 0L)
                        }
                    }
                }
            }
        }
    }

    private fun checkUpdates(context: Context) {
        mainScope.launch {
            val activity = context.findAppCompatActivity()
            // With no AppCompatActivity to host the in-app update, the store app is opened
            // directly.
            if (activity == null) {
                launchStoreApp(context)
                return@launch
            }
            val result = storeViewModel.startUpdate(activity) { }
            // Only NO_UPDATES and BLOCKING_ERROR send the user to the store; any other result
            // leaves the in-app update flow to continue on its own.
            when (result) {
                InAppUpdater.UpdateAvailability.NO_UPDATES,
                InAppUpdater.UpdateAvailability.BLOCKING_ERROR -> {
                    launchStoreApp(context)
                }

                else -> {
                    // Do nothing
                }
            }
        }
    }

    private fun launchStoreApp(context: Context) {
        // runCatching covers both a null store intent, which fails at the !!, and a failure thrown
        // by startActivity; either case is logged and shown as a short toast.
        val result = runCatching {
            startActivity(storeViewModel.getStoreIntent()!!)
        }
        result.onFailure {
            Logger.e(it, "Can't launch store app")
            Toast.makeText(context, R.string.store_launch_error, Toast.LENGTH_SHORT).show()
        }
    }

    private class DestroyOnCloseAction(
        private val viewModel: BaseViewModel
    ) : Controller.LifecycleListener() {
        override fun postDestroy(controller: Controller) {
            viewModel.destroy()
        }
    }
}
