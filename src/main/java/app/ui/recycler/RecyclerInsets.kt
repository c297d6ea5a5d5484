package app.ui.recycler

import androidx.recyclerview.widget.RecyclerView

/**
 * Sets the list's top padding to [top] pixels; with a padding the rows scroll under it rather
 * than being clipped.
 */
fun RecyclerView.applyTopInset(top: Int) {
    setPadding(paddingLeft, top, paddingRight, paddingBottom)
    clipToPadding = top == 0
}
