/*
 * Adds swipe-to-reply to a RecyclerView through ItemTouchHelper, allowing a start-direction swipe
 * only on items whose view tag holds a FlaggedTask that passes swipeCondition. During a swipe,
 * onChildDraw collects the neighbouring views of the same message and moves them together by a
 * damped offset. It also fades in the reply icon and plays one haptic pulse past the trigger
 * distance. A touch listener on the RecyclerView calls onSwipe when the finger lifts beyond that
 * distance, and convertToAbsoluteDirection then returns 0 so the release does not complete a
 * swipe. clearView resets the translations and empties the group.
 */
package app.chat.interaction

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.chat.tasks.FlaggedTask
import app.phone.dpToPxInt
import kotlin.math.abs
import kotlin.math.roundToInt
import com.mikepenz.fastadapter.FastAdapter
import app.listcontroller2.ViewTags

class SwipeToReplyCallback(
    private val replyIcon: Drawable?,
    private val swipeCondition: (FlaggedTask) -> Boolean,
    private val onSwipe: (FlaggedTask) -> Unit
) : ItemTouchHelper.Callback() {

    companion object {
        /**
         * Icon gap from the right edge, and the fade distance after the icon threshold.
         */
        private val iconStartOffset = 24.dpToPxInt()
        /**
         * Negative values lie left of rest. The icon shows past -36dp and the reply triggers past
         * -64dp of damped offset.
         */
        private val iconThresholdX = (-36).dpToPxInt()
        private val replyTriggerX = (-64).dpToPxInt()

        private fun handleTouch(
            callback: SwipeToReplyCallback,
            viewHolder: RecyclerView.ViewHolder,
            view: View,
            event: MotionEvent
        ): Boolean {
            // Set on UP or CANCEL and cleared by any other action. convertToAbsoluteDirection
            // reads it and resets it.
            callback.touchReleased = event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP
            // translationX holds the damped offset set in onChildDraw, so the reply fires only
            // when the release happens beyond the trigger.
            if (callback.touchReleased && viewHolder.itemView.translationX < replyTriggerX) {
                val flaggedTask = callback.getMessageFromView(viewHolder.itemView)
                if (flaggedTask != null) {
                    callback.onSwipe(flaggedTask)
                }
            }
            // Returning false leaves the event to the RecyclerView's normal handling.
            return false
        }
    }


    private var touchReleased = false
    private val interpolator = DecelerateInterpolator()
    /**
     * Views of the swiped group, ordered by ascending adapter position.
     */
    private val swipedViews = arrayListOf<View>()
    /**
     * Rearmed only once the offset returns above the trigger, so each crossing gives one pulse.
     */
    private var hapticArmed = true

    private fun getMessageFromView(view: View): FlaggedTask? =
        view.getTag(ViewTags.ITEM) as? FlaggedTask

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val flaggedTask = getMessageFromView(viewHolder.itemView)
        return if (flaggedTask != null && swipeCondition(flaggedTask)) {
            viewHolder.itemView.isHapticFeedbackEnabled = true
            makeMovementFlags(0, ItemTouchHelper.START)
        } else 0
    }

    /**
     * Collects the contiguous run of views with the same task key (current + neighbours)
     * so they can be translated together during the swipe.
     * Does nothing if [swipedViews] is already populated.
     */
    private fun collectSameSenderViews(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Collected once per swipe until clearView empties the list. The swiped view is added
        // first, so the list is never empty afterwards, even if a later step returns early.
        if (swipedViews.isNotEmpty()) return
        swipedViews.add(viewHolder.itemView)
        val current = getMessageFromView(viewHolder.itemView) ?: return
        val adapter = recyclerView.adapter as? FastAdapter<*> ?: return

        run {
            // The forward scan stops at the first position that is not laid out, has no task tag,
            // or belongs to another message. return@run still lets the backward scan run.
            var position = viewHolder.bindingAdapterPosition + 1
            while (position < adapter.itemCount) {
                val itemView = recyclerView.findViewHolderForAdapterPosition(position)?.itemView ?: return@run
                val msg = getMessageFromView(itemView) ?: return@run
                if (!current.task.isSameMessage(msg.task)) return@run
                swipedViews.add(itemView)
                position++
            }
        }

        var position = viewHolder.bindingAdapterPosition - 1
        while (-1 < position) {
            val itemView = recyclerView.findViewHolderForAdapterPosition(position)?.itemView ?: return
            val msg = getMessageFromView(itemView) ?: return
            if (!current.task.isSameMessage(msg.task)) return
            // Inserting at 0 keeps the list in position order.
            swipedViews.add(0, itemView)
            position--
        }
    }

    private fun attachTouchListener(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        recyclerView.setOnTouchListener { view: View, event: MotionEvent ->
            handleTouch(this, viewHolder, view, event)
        }
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0f) {
            attachTouchListener(recyclerView, viewHolder)
            collectSameSenderViews(recyclerView, viewHolder)
        }
        // Example with a width of 1080 and dX of -540: t is 0.5, and the decelerate curve gives
        // 1-(1-0.5)² = 0.75. Multiplied by 1080/4 this is 202.5, negated to -202.5. The offset is
        // capped at a quarter of the width.
        val dXAdjusted = -interpolator.getInterpolation(-dX / recyclerView.measuredWidth) * recyclerView.measuredWidth / 4

        if (dXAdjusted < iconThresholdX && replyIcon != null) {
            val first = swipedViews.first()
            val last = swipedViews.last()
            // The icon is centred between the group's top and bottom. For example, with first.top
            // 100, last.bottom 300 and an icon 48 high: 100+100-24 = 176.
            val startTop = first.top - ((first.top - last.bottom) / 2) - (replyIcon.intrinsicHeight / 2)
            replyIcon.setBounds(
                viewHolder.itemView.right - iconStartOffset - replyIcon.intrinsicWidth,
                startTop,
                viewHolder.itemView.right - iconStartOffset,
                replyIcon.intrinsicHeight + startTop
            )
            // The alpha rises from 0 at -36dp to 255 at -60dp. At -48dp it is 12/24·255 = 127.5,
            // which rounds to 128.
            replyIcon.alpha =
                ((abs(dXAdjusted - iconThresholdX) / iconStartOffset)
                * 255)
                    .roundToInt().coerceIn(0, 255)

            replyIcon.draw(c)
        }
        if (dXAdjusted < replyTriggerX && hapticArmed) {
            hapticArmed = false
            viewHolder.itemView.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )
        }
        if (dXAdjusted > replyTriggerX) {
            hapticArmed = true
        }

        swipedViews.forEach { it.translationX = dXAdjusted }
    }

    /**
     * Nothing happens here, because the reply is dispatched from the touch listener on release.
     */
    override fun onSwiped(
        viewHolder: RecyclerView.ViewHolder,
        direction: Int
    ) {
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ) = false

    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        // The flag is consumed once, so only the direction lookup right after release is
        // cancelled.
        if (touchReleased) {
            touchReleased = false
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Resetting and clearing lets the next swipe collect a fresh group.
        swipedViews.forEach { it.translationX = 0f }
        swipedViews.clear()
    }
}
