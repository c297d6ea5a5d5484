/*
 * Shows a search screen for one chat: a toolbar with up navigation, a search field tied two-way to
 * the view model's query, and three swipeable tabs that each search the same chat with a different
 * filter. The view model comes from a Koin scope keyed by the chat, so screens for the same chat
 * can share it. It is built with the chat id and initial query on first use, which is whichever of
 * input binding or context arrival comes first. UI actions emitted by the view model come back
 * through handleAction.
 */
package app.chat.search

import actions.DownloadActionMarker
import actions.dispatchAction
import actions2.ActionMarker
import actions2.UiAction
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import app.navigation.BindableScreen
import app.navigation.ScreenPagerAdapter
import bindings.ViewBinder
import bindings.bindTwoWay
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.belbero.repository.message.SearchFilter
import chat.BindingIds
import chat.LayoutIds
import chat.TabIds
import chat.searchKey
import dev.chrisbanes.insetter.InsetterDsl
import dev.chrisbanes.insetter.applyInsetter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import ui.view.focusAndShowKeyboard

class ChatSearchScreen(
    private val chatId: Long,
    initialSearchQuery: String? = null,
) : BindableScreen(
    Bundle().apply {
        /**
         * These keys must match the ones read by the Bundle constructor, or a restored screen
         * loses its chat or query.
         */
        putLong("CHAT_ID", chatId)
        putString("INITIAL_SEARCH_QUERY", initialSearchQuery)
    }
) {

    private val viewModel: SearchMessageViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val scopeId = searchKey(chatId)
        val scopeQualifier = named(SearchMessageViewModel::class.java.name)
        // The screen that opens the scope also closes it
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    // Looked up again rather than captured, so nothing happens if the scope was
                    // already closed.
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, scopeQualifier)
            .get<SearchMessageViewModel>(SearchMessageViewModel::class, null) {
                createSearchHandler(initialSearchQuery)
            }
    }

    constructor(bundle: Bundle) : this(
        bundle.getLong("CHAT_ID"),
        bundle.getString("INITIAL_SEARCH_QUERY"),
    )

    override fun createBinding() = bindLayout(LayoutIds.screenChatSearch) { rootView ->
        with(rootView) {
            findViewById<MaterialToolbar>(BindingIds.searchToolbar)!!.setNavigationOnClickListener {
                onNavigateUpClicked(it)
            }
            findViewById<View>(BindingIds.searchToolbar)!!.applyInsetter(this@ChatSearchScreen::applyInsetsConfig)

            bind(BindingIds.searchInput, this@ChatSearchScreen::bindSearchInput)

            val viewPager = findViewById<ViewPager>(BindingIds.searchChatsViewPager)!!
            // With three pages, a limit of 2 keeps every tab alive: from tab 0, tabs 1 and 2 are
            // both within reach.
            viewPager.offscreenPageLimit = 2
            viewPager.adapter = ScreenPagerAdapter(this@ChatSearchScreen, viewPager.context, this@ChatSearchScreen::setupPagerAdapter)
            // Tabs follow the adapter's page order.
            findViewById<TabLayout>(BindingIds.searchChatsViewTabs)!!.setupWithViewPager(viewPager)
        }
    }

    private fun setupPagerAdapter(adapter: ScreenPagerAdapter) {
        // Page order fixes tab order: 0 all, 1 files, 2 links.
        adapter.addPage(TabIds.searchTabAll, screenFactory = this::createChatPage)
        adapter.addPage(TabIds.searchTabFiles, screenFactory = this::createFilesPage)
        adapter.addPage(TabIds.searchTabLinks, screenFactory = this::createLinksPage)
    }

    // Passes no SearchFilter, unlike the files and links pages.
    private fun createChatPage(): BindableScreen = SearchMessageTabScreen(chatId, null)

    private fun createFilesPage(): BindableScreen = SearchMessageTabScreen(chatId, SearchFilter.FILES)

    private fun createLinksPage(): BindableScreen = SearchMessageTabScreen(chatId, SearchFilter.LINKS)

    private fun onNavigateUpClicked(view: View) {
        router.popCurrentController()
    }

    private fun applyInsetsConfig(builder: InsetterDsl) {
        builder.type(false, false, true, false, false, true) {
            padding()
        }
    }

    private fun bindSearchInput(bind: ViewBinder<EditText>) {
        // Focus and keyboard wait 500 ms.
        bind.view.focusAndShowKeyboard(delayMillis = 500L)
        bind.bindTwoWay(viewModel.queryState, true)
    }

    private fun createSearchHandler(query: String?): ParametersHolder {
        // The parameters are positional, so chatId then query is the order the consuming
        // definition sees.
        return parametersOf(chatId, query)
    }

    override fun onContextAvailable(context: Context) {
        // Reading viewModel here may be what first creates it and its scope.
        handleActions(viewModel.actionFlow)
    }

    override fun handleAction(action: UiAction) {
        // ActionMarker is checked first, so an action matching both goes only there. Actions
        // matching neither are ignored.
        when {
            action is ActionMarker ->
                dispatchAction(action)

            action is DownloadActionMarker ->
                dispatchAction(action, viewModel)
        }
    }

}
