/*
 * Shows, in a bottom sheet, the users who read a given message; the message id travels in the
 * arguments bundle under "ARG_ID". Setup builds a RecyclerView with a FastAdapter and the
 * ReadUserItem event hook, then hands the view and adapter to ReadUsersDataSource. A coroutine
 * waits for the read count and then for the list to lay out that many entries before calling
 * requestHide. Tapping a row opens that user's screen.
 */
package co.quateto.messenger.read

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.emoji.picker.EmojiLoader
import app.listcontroller.DecoratedItem
import app.listcontroller.ListItemDecoration
import app.navigation.BottomSheetScreen
import app.navigation.BindableScreen.ControllerBinder
import app.parcel.UserKeyParcel
import app.ui.reactions.ReadUsersDataSource
import app.ui.reactions.awaitLayout
import com.belbero.model.user.User
import theme.Dimens
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.launch
import ui.view.resolveColor
import com.mikepenz.fastadapter.FastAdapter

class ReadUsersScreen(
    messageId: Long,
) : BottomSheetScreen(bundleOf("ARG_ID" to messageId)) {

    /**
     * Rebuilds the screen from its saved bundle; if the key is missing, Bundle.getLong returns 0.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_ID"))

    private val presenter = ReadUsersDataSource(messageId, mainJob)

    private val emojiLoader = EmojiLoader.ImageEmojiLoader

    override fun createBinding() = bindLayout(R.layout.screen_read_users) {
        bindLayout(it)
    }

    private fun ControllerBinder.bindLayout(
        rootView: View,
    ) {
        bindView<RecyclerView>(R.id.recycler_view) {
            rootView.applyInsetter {
                type(navigationBars = true) {
                    padding()
                }
            }

            // The animator is cleared while the adapter is wired up and the presenter attaches,
            // and only comes back after the adapter is set.
            view.itemAnimator = null
            view.layoutManager = LinearLayoutManager(view.context)

            view.addItemDecoration(ListItemDecoration(view.context, resolveColor(Dimens.dividerColor, view.context)))

            val adapter = FastAdapter<DecoratedItem<*>>()

            adapter.addEventHook(
                ReadUserItem.create(
                    onClick = ::handleUserClick,
                    emojiLoader = emojiLoader,
                )
            )

            // The presenter gets the view and adapter before the adapter is assigned to the view.
            presenter.attach(view, adapter)

            view.adapter = adapter
            view.itemAnimator = DefaultItemAnimator()

            mainScope.launch {
                // Suspends until the data source supplies the total read count.
                val readCount = presenter.countFlow.await()

                view.awaitLayout(readCount)

                requestHide()
            }
        }
    }

    private fun handleUserClick(
        user: User
    ) {
        navigate(UserKeyParcel(user.id), router)
    }

    companion object
}
