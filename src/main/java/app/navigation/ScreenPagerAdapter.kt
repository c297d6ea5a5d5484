/*
 * Pager adapter whose pages are each a title resource plus a factory. Every page gets its own
 * child router, and the factory supplies that router's root screen. Pages are added through
 * addPage, either from the block passed to the constructor or later.
 */
package app.navigation

import android.content.Context
import androidx.annotation.StringRes
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.viewpager.RouterPagerAdapter

open class ScreenPagerAdapter(
    host: Controller,
    private val context: Context,
    initializeBlock: ScreenPagerAdapter.() -> Unit
) : RouterPagerAdapter(host) {

    private val pages: MutableList<PageEntry> = mutableListOf()

    init {
        // Runs after pages is initialized, because property initializers and init blocks run in
        // declaration order, so the block can call addPage.
        initializeBlock()
    }

    override fun getCount(): Int = pages.size

    override fun configureRouter(router: Router, position: Int) {
        // The page factory is called only while hasRootController() is false, so an existing screen is not
        // replaced.
        if (!router.hasRootController()) {
            val screenFactory = pages[position].getFactory()
            router.setRootScreen(screenFactory())
        }
    }

    fun addPage(
        @StringRes titleRes: Int,
        notifyChanged: Boolean = false,
        screenFactory: () -> BindableScreen
    ) {
        pages.add(PageEntry(titleRes = titleRes, screenFactory = screenFactory))
        // A page added after construction without notifyChanged is not reported to the pager until
        // notifyDataSetChanged is called.
        if (notifyChanged) notifyDataSetChanged()
    }

    override fun getPageTitle(position: Int): String =
        context.getString(pages[position].getTitleRes())

    private class PageEntry(
        @StringRes private val titleRes: Int,
        private val screenFactory: () -> BindableScreen,
    ) {
        fun getTitleRes(): Int = titleRes
        fun getFactory(): () -> BindableScreen = screenFactory
    }
}
