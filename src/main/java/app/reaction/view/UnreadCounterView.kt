/*
 * Shows a message's thread label as a rounded pill with the plural comment count, tinted while
 * some comments are unread. bind sets the text, the state, the colour and the click, and clear
 * resets them.
 */
package app.reaction.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.TextView
import app.R

/**
 * The thread label under a message: how many comments it has, marked while some are unread; a
 * click opens the thread.
 */
class UnreadCounterView(context: Context) : TextView(context), Clearable {

    private val density = resources.displayMetrics.density
    private val shape = GradientDrawable().apply { cornerRadius = 12 * density }

    init {
        id = generateViewId()
        // 8 dp on the sides and a quarter of that above and below, e.g. 16 px and 4 px at density
        // 2.
        val padding = (8 * density).toInt()
        setPadding(padding, padding / 4, padding, padding / 4)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        background = shape
    }

    fun bind(count: Int, unread: Boolean, onClick: () -> Unit) {
        // count is passed twice: once to pick the plural form and once as the format argument.
        text = resources.getQuantityString(R.plurals.thread_comments, count, count)
        isActivated = unread
        shape.setColor(if (unread) UNREAD_COLOR else COLOR)
        setOnClickListener { onClick() }
    }

    /**
     * Unlike ReactionView.clear, this leaves the view visible; only the text, the activated state
     * and the click listener are reset.
     */
    override fun clear() {
        text = null
        isActivated = false
        setOnClickListener(null)
    }

    private companion object {
        const val COLOR = 0xFFF0F1F3.toInt()
        const val UNREAD_COLOR = 0xFFDCE8FB.toInt()
    }
}
