/*
 * Shows an emoji picker in a bottom sheet whose title and custom-emoji mode come from constructor
 * arguments kept in the screen bundle. When the layout is bound, a coroutine loads recent history
 * and, in custom mode, custom emojis concurrently, then installs the pager adapter. Picking an
 * emoji publishes it as the screen result, adds it to history and dismisses the sheet. On attach
 * it checks whether the emoji library initializes and only logs if it does not.
 */
package app.emoji.picker

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import android.view.View
import androidx.emoji2.text.EmojiCompat
import app.R
import androidx.viewpager.widget.ViewPager
import app.results.ScreenResults
import app.emoji.CustomEmojiStore
import app.emoji.EmojiHistoryDataStore
import app.emoji.interaction.getOrCreatePopup
import app.extensions.android.findAppCompatActivity
import app.navigation.BottomSheetScreen
import app.navigation.NavigationActivity
import com.google.android.material.tabs.TabLayout
import com.belbero.model.emoji.emojiMapper
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import logging.AppLog
import org.koin.core.component.inject

class EmojiScreen(
    private val titleRes: Int,
    private val isCustom: Boolean
) : BottomSheetScreen(bundleOf(ARG_TITLE to titleRes, ARG_CUSTOM to isCustom)) {

    /**
     * Rebuilds the screen from its saved bundle; a missing key yields the Bundle defaults of 0 and
     * false.
     */
    constructor(bundle: Bundle) : this(
        titleRes = bundle.getInt(ARG_TITLE),
        isCustom = bundle.getBoolean(ARG_CUSTOM)
    )

    private val repo: EmojiHistoryDataStore by inject()
    private val customStore: CustomEmojiStore by inject()
    /**
     * Created on first use and passed to the adapter as its emoji loader.
     */
    private val defaultFilter: EmojiLoader by lazy { EmojiLoader.ImageEmojiLoader }

    companion object {
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_CUSTOM = "ARG_CUSTOM"
    }

    override fun createBinding() = bindLayout(R.layout.screen_emoji) {
        val pagerBinder = bind<ViewPager>(R.id.pager) {
            view.applyInsetter {
                type(navigationBars = true) {
                    padding()
                }
            }
            // Both loads start before either is awaited, so they overlap; the pager stays without
            // an adapter until both finish.
            mainScope.launch {
                val recentEmojis = async {
                    repo.currentData()
                }
                val customEmojis = async {
                    // Outside custom mode the store is never queried.
                    if (!isCustom) emptyList() else customStore.loadEmojis()
                }
                val pager = view
                val recent = recentEmojis.await()
                val emojis = customEmojis.await()

                val emojiData = this@bindLayout.context.emojiMapper()

                // The click handler sets the result before recording history and dismissing, so
                // the result is in place when the sheet closes.
                pager.adapter = EmojiPagerAdapter(
                    history = recent,
                    custom = emojis,
                    emojiMapper = emojiData,
                    size = this@bindLayout.context.resources.displayMetrics.widthPixels,
                    onClick = { emoji ->
                        ScreenResults.setEmojiResult(emoji)
                        repo.addToHistory(emoji)
                        onDismissRequested()
                    },
                    emojiInteractor = (this@bindLayout.context.findAppCompatActivity() as NavigationActivity).getOrCreatePopup(),
                    emojiLoader = defaultFilter
                )
            }
            ViewCompat.setNestedScrollingEnabled(view, true)
            requestHide()
        }
        bind<TabLayout>(R.id.tabs) {
            // The tabs are linked now, while the pager's adapter is still being set by the
            // coroutine above.
            view.setupWithViewPager(pagerBinder.view)
        }
        bind<TextView>(R.id.title) {
            view.setText(titleRes)
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        val context = view.context
        // Any failure while loading the emoji library counts as unavailable
        val available = runCatching { EmojiCompat.init(context) != null }.getOrDefault(false)
        // Only logs; the picker is shown either way.
        if (!available) {
            AppLog.log("Emoji library not available")
        }
    }
}
