package app.chat.tasks

import android.content.Context
import app.chat.items.HeaderItem
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations

/**
 * The first item that consumes flags gets [flags] in full. Later items get only 8192, 32768, and
 * 512 when autoPadding is off.
 */
class MessageItemList(
    private val context: Context,
    val flags: Int,
) : ArrayList<DecoratedItem<*>>() {
    /**
     * On unless [flags] has 512; while on, 512 is not passed to items after the consuming one.
     */
    var autoPadding: Boolean = !flags.hasFlag(512)

    private var hasHeaderOffset: Boolean = false

    /**
     * Adds a new item built by [block] from the flags and decorations it should use.
     * @param consumeFlags Whether items added after this one only get a reduced set of the flags.
     * @param adjustLeft Whether this item gets a left offset.
     * @param headerAdditionalOffsetDp Extra top offset in DP, added when the previous item is a [HeaderItem].
     */
    fun addItem(
        consumeFlags: Boolean = size >= 0,
        adjustLeft: Boolean = true,
        headerAdditionalOffsetDp: Float = 0f,
        block: (flags: Int, decorations: Decorations) -> DecoratedItem<*>,
    ) {
        val lastItem = lastOrNull()

        // Read before the state is updated at the end, so the consuming item itself still gets the
        // full flags.
        val hadHeaderOffset = hasHeaderOffset

        // Determine flags before adding the new item
        val flags =
            if (!hadHeaderOffset) {
                // Flags not consumed yet - use original flags
                flags
            } else {
                // Flags already consumed - keep only a few of them
                0
                    .addFlagIf(!autoPadding && flags.hasFlag(512), 512)
                    .addFlagIf(flags.hasFlag(8192), 8192)
                    .addFlagIf(flags.hasFlag(32768), 32768)
            }

        // Calculate top offset based on previous item
        val topOffsetsDp =
            when (lastItem) {
                is HeaderItem -> lastItem.getSpacingDp(context) + headerAdditionalOffsetDp
                else -> 0f
            }

        // Calculate left offset
        val leftOffsetsDp =
            when {
                // With 2048 set or adjustLeft off the offset is 0. Otherwise it is 12 dp if any of
                // 2, 4 or 8 is set, else 60 dp. Reduced flags never hold these bits, so later
                // items get 60 dp.
                adjustLeft && !flags.hasFlag(2048) -> when {
                    flags.hasAnyFlag(14) -> 12f

                    else -> 60f
                }

                else -> 0f
            }

        add(block.invoke(flags, Decorations(topOffsetsDp = topOffsetsDp, leftOffsetsDp = leftOffsetsDp)))

        // Once set, it stays set for the rest of this list.
        hasHeaderOffset = hasHeaderOffset || consumeFlags
    }
}
