/*
 * Builds one page per visible emoji category, each a RecyclerView grid backed by a cached
 * EmojiGridAdapter. The history and custom tabs take their emojis from the passed lists, and the
 * other tabs parse string resources. All pages share one view pool, and the page object is the
 * RecyclerView itself.
 */
package app.emoji.picker

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.emoji.interaction.EmojiPopupInteractor
import com.belbero.model.emoji.Emoji
import com.belbero.model.emoji.emojiFromCode

class EmojiPagerAdapter(
    private val history: List<Emoji>,
    private val custom: List<Emoji.Custom>,
    private val emojiMapper: Map<String, String>,
    private val size: Int,
    private val onClick: (Emoji) -> Unit,
    private val emojiInteractor: EmojiPopupInteractor,
    private val emojiLoader: EmojiLoader
) : PagerAdapter() {

    /**
     * The tab set is fixed at construction; an empty history or custom list removes that tab.
     */
    private val categories = EmojiCategory.visibleCategories(
        history = history.isNotEmpty(),
        custom = custom.isNotEmpty()
    )
    private val gridAdapters = HashMap<EmojiCategory, EmojiGridAdapter>()
    private val recycledPool = RecyclerView.RecycledViewPool().apply {
        // Pages share this pool; grid cells use only view type 0, with up to 100 spares kept.
        setMaxRecycledViews(0, 100)
    }

    private fun getGridAdapter(context: Context, category: EmojiCategory) =
        gridAdapters.getOrPut(category) {
            val items = when (category) {
                EmojiCategory.HISTORY -> history
                EmojiCategory.CUSTOM -> custom
                else -> context.getString(category.listRes)
                    .split(" ")
                    .mapNotNull { code -> emojiFromCode(code, emojiMapper).getOrNull() }
            }
            EmojiGridAdapter(
                size = size / categories.size,
                emojis = items,
                interactor = emojiInteractor,
                emojiLoader = emojiLoader,
                onClick = onClick
            )
        }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return categories.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val category = categories[position]
        val itemView = RecyclerView(container.context)
        itemView.adapter = getGridAdapter(itemView.context, category)
        itemView.layoutManager = GridLayoutManager(container.context, categories.size)
        itemView.setRecycledViewPool(recycledPool)
        itemView.background = null
        container.addView(itemView)

        return itemView
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getPageTitle(position: Int): String {
        return categories[position].title
    }
}
