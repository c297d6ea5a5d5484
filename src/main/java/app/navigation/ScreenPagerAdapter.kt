package app.navigation

import Z4.d_2
import Z4.i_2
import android.content.Context
import androidx.annotation.StringRes

open class ScreenPagerAdapter(
    host: d_2,
    private val context: Context,
    initializeBlock: ScreenPagerAdapter.() -> Unit
) : c5.a_2(host) {

    private val pages: MutableList<PageEntry> = mutableListOf()

    /**
     * Runs after pages is initialized, because initializers run in declaration order. Moving this
     * block above pages would hit a null list.
     */
    init {
        initializeBlock()
    }

    override fun d(): Int = pages.size

    override fun t(router: i_2, position: Int) {
        // The page factory is called only while s() is false, so an existing screen is not
        // replaced.
        if (!router.s()) {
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
        if (notifyChanged) j()
    }

    override fun f(position: Int): String =
        context.getString(pages[position].getTitleRes())

    private class PageEntry(
        @StringRes private val titleRes: Int,
        private val screenFactory: () -> BindableScreen,
    ) {
        fun getTitleRes(): Int = titleRes
        fun getFactory(): () -> BindableScreen = screenFactory
    }
}
