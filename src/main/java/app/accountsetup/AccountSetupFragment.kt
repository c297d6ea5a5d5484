/*
 * Runs a paged account setup flow: a ViewPager gives each page its own child router holding a
 * workspace, user or invite setup screen, and leaves out the workspace page when skipCompany is
 * true. A progress indicator shows the selected page as a share of the page count. The toolbar
 * button and the back key step back one page, and leave the screen only from the first page. The
 * view model lives in a Koin scope that this screen closes after it is destroyed.
 */
package app.accountsetup

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import app.phone.isAtLeastNougat
import app.usersetup.InviteSetupScreen
import app.usersetup.UserSetupScreen
import app.usersetup.WorkspaceSetupScreen
import app.workspaces.R
import bindings.ViewBinder
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.viewpager.RouterPagerAdapter
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator
import dev.chrisbanes.insetter.applyInsetter
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import app.navigation.BindableScreen
import app.navigation.pushController

class AccountSetupFragment(accountId: Long, skipCompany: Boolean = false) : BindableScreen(
    bundleOf("ARG_ID" to accountId, "ARG_SKIP_COMPANY" to skipCompany)
) {

    companion object

    private val accountTypes = AccountType.typesFor(skipCompany)
    private val viewModel: ViewModelSetup by lazy(LazyThreadSafetyMode.NONE) {
        val scopeId = ViewModelSetup::class.java.name
        val qualifier = named(ViewModelSetup::class.java.name)
        // Close the view model's scope once this screen is destroyed
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // The scope id is fixed per class, so every instance of this screen looks up the same
        // scope; accountId is passed as the definition parameter.
        getKoin().getOrCreateScope(scopeId, qualifier).get<ViewModelSetup>(null) { parametersOf(accountId) }
    }

    enum class AccountType { COMPANY, USER, INVITE;
        companion object {
            fun typesFor(skipCompany: Boolean): List<AccountType> {
                // Page order follows declaration order, so skipping gives [USER, INVITE].
                return if (skipCompany) entries - COMPANY else entries
            }
        }
    }

    /**
     * Used when the screen is rebuilt from its args; the keys must match the ones written in the
     * primary constructor.
     */
    constructor(bundle: Bundle) : this(
        bundle.getLong("ARG_ID"),
        bundle.getBoolean("ARG_SKIP_COMPANY")
    )

    override fun createBinding(): BindableScreen.ScreenBinding = bindLayout(R.layout.screen_account_setup) {

        // Reads the lazy view model so that it and its scope exist before any view is bound.
        viewModel

        // Toolbar
        bind<MaterialToolbar>(R.id.toolbar) {

            view.applyInsetter {
                type(false, false, true, false, false, true, false, false) {
                    padding()
                }
            }

            view.setNavigationOnClickListener {
                if (!goToPreviousPage()) router.popCurrentController()
            }
        }

        // Progress
        val viewBinding: ViewBinder<LinearProgressIndicator> = bind(R.id.progress) {
            // Starts at the first page's share, so 3 pages give 33 and 2 pages give 50; the
            // animated overload is only called on Nougat and newer.
            if (isAtLeastNougat()) view.setProgress(((1f / accountTypes.size) * 100f).toInt(), true)
            else view.setProgress(((1f / accountTypes.size) * 100f).toInt())
        }

        // Pager
        bind<ViewPager>(R.id.pager) {

            // Adapter
            view.adapter = object : RouterPagerAdapter(this@AccountSetupFragment) {
                override fun getCount(): Int {
                    return accountTypes.size
                }

                override fun configureRouter(router: Router, position: Int) {
                    // Pages are picked by index into accountTypes, so when the company page is
                    // skipped, position 0 holds the user screen.
                    when (accountTypes[position]) {
                        AccountType.COMPANY -> router.pushController(WorkspaceSetupScreen())
                        AccountType.USER -> router.pushController(UserSetupScreen())
                        AccountType.INVITE -> router.pushController(InviteSetupScreen())
                    }
                }
            }

            // Listener
            view.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    if (isAtLeastNougat()) {
                        // Shows the pages reached so far: selecting position 1 of 3 gives
                        // (2/3)*100 = 66.6, truncated to 66.
                        viewBinding.view.setProgress((((position + 1f) / accountTypes.size) * 100f).toInt(), true)
                    } else {
                        viewBinding.view.setProgress((((position + 1f) / accountTypes.size) * 100f).toInt())
                    }
                }
            })
        }
    }

    fun goToNextPage() {
        view?.findViewById<ViewPager>(R.id.pager)?.let {
            if (it.currentItem != 2) {
                it.setCurrentItem(it.currentItem + 1, true)
            }
        }
    }

    /**
     * Returns true after moving back one page, and false on the first page or when there is no
     * view, so callers fall back to leaving the screen.
     */
    fun goToPreviousPage(): Boolean {
        return view?.findViewById<ViewPager>(R.id.pager)?.let {
            if (it.currentItem != 0) {
                it.setCurrentItem(it.currentItem - 1, true)
                true
            } else false
        } ?: false
    }

    override fun handleBack(): Boolean {
        if (!goToPreviousPage()) return super.handleBack()
        return true
    }

}
