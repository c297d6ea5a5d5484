/*
 * Shows one reaction under a message as a rounded pill holding the emoji and its count, tinted
 * when the current user reacted. setReaction fills and shows it, and clear hides and empties it,
 * so one view can be bound again for another message.
 */
package app.reaction.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.belbero.emoji.ui.EmojiContentView

/**
 * A reaction under a message: its emoji and how many reacted with it, marked when the current user
 * is one of them.
 */
class ReactionView(context: Context) : LinearLayout(context), Clearable {

    val emojiView = EmojiContentView(context)
    private val countView = TextView(context)
    private val density = resources.displayMetrics.density
    /**
     * One drawable is kept for the view's life, so setReaction recolours the pill in place; the 12
     * dp radius is scaled by density, e.g. 36 px at density 3.
     */
    private val shape = GradientDrawable().apply { cornerRadius = 12 * density }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        id = generateViewId()
        // 6 dp on the sides and a third of that above and below: at density 2 that is 12 px and 4
        // px.
        val padding = (6 * density).toInt()
        setPadding(padding, padding / 3, padding, padding / 3)
        background = shape
        addView(emojiView, LayoutParams((18 * density).toInt(), (18 * density).toInt()))
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        addView(countView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = (4 * density).toInt()
        })
    }

    fun setReaction(hasUserReaction: Boolean, count: Int) {
        // The view is shown again here because clear hides it.
        isVisible = true
        isSelected = hasUserReaction
        shape.setColor(if (hasUserReaction) SELECTED_COLOR else COLOR)
        countView.text = count.toString()
    }

    /**
     * Every listener is dropped too, so the view cannot call back into the message it showed
     * before.
     */
    override fun clear() {
        isVisible = false
        isSelected = false
        countView.text = null
        setOnClickListener(null)
        setOnLongClickListener(null)
        setOnTouchListener(null)
    }

    private companion object {
        const val COLOR = 0xFFF0F1F3.toInt()
        const val SELECTED_COLOR = 0xFFDCE8FB.toInt()
    }
}
