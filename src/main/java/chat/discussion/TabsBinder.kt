/*
 * Sets up the pager, its tabs and the FAB once, from a single read of canAddMembers and of the
 * first chat. Because of that, later chat changes do not relabel the tabs or show or hide the FAB.
 * PagerFabClickListener's page indices depend on the page order set in addPages.
 */
package chat.discussion

import android.view.View
import androidx.viewpager.widget.ViewPager
import chat.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.belbero.model.chat.Chat
import dev.chrisbanes.insetter.applyInsetter
import app.navigation.ScreenPagerAdapter
import kotlinx.coroutines.flow.first

internal class TabsBinder(private val screen: DiscussionDetailsScreen, private val rootView: View) {

    suspend operator fun invoke() {
        val botsEnabled = screen.viewModel.canAddMembers()

        // The !! operators make a missing pager, tabs or FAB view fail here with an exception.
        val tabPager = rootView.findViewById<ViewPager>(R.id.pager)!!
        val tabLayout = rootView.findViewById<TabLayout>(R.id.tabs)!!
        val fab = rootView.findViewById<FloatingActionButton>(R.id.fab)!!

        val chat = screen.viewModel.chatFlow().first()

        tabPager.adapter = ScreenPagerAdapter(screen, rootView.context) {
            addPages(chat, this)
        }

        tabLayout.setupWithViewPager(tabPager)

        // The FAB is shown only when canAddMembers returned true.
        fab.visibility = if (botsEnabled) View.VISIBLE else View.GONE

        // The FAB's margin grows by the navigation bar inset so the button stays clear of it.
        fab.applyInsetter {
            type(navigationBars = true) {
                margin()
            }
        }

        fab.setOnClickListener(PagerFabClickListener(300L, false, tabPager, screen))
    }

    private fun addPages(chat: Chat, adapter: ScreenPagerAdapter) {
        // Page 0 is a DiscussionMembersScreen, labelled subscribers for a channel and members
        // otherwise; page 1 is a DiscussionBotsScreen labelled bots.
        adapter.addPage(if (chat.channel) R.string.tabSubscribers else R.string.tabMembers) {
            createChannelScreen()
        }
        adapter.addPage(R.string.tabBots) {
            createMembersScreen()
        }
    }

    private fun createChannelScreen(): DiscussionMembersScreen {
        return DiscussionMembersScreen(
            screen.chatId,
            screen.scopeUuid
        )
    }

    private fun createMembersScreen(): DiscussionBotsScreen {
        return DiscussionBotsScreen(
            screen.chatId,
            screen.scopeUuid
        )
    }
}
