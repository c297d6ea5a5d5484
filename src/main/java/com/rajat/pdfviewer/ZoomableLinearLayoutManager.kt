/*
 * A vertical LinearLayoutManager that divides each scroll distance by the current scale, so at
 * scale 2 a 100 px drag scrolls 50 px.
 */
package com.rajat.pdfviewer

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ZoomableLinearLayoutManager(
    context: Context,
    private val scaleFactorProvider: () -> Float
) : LinearLayoutManager(context, VERTICAL, false) {

    override fun scrollVerticallyBy(
        dy: Int,
        recycler: RecyclerView.Recycler?,
        state: RecyclerView.State?
    ): Int {
        // toInt truncates toward zero, so a 1 px drag at scale 2 scrolls nothing.
        val scrollAmount = (dy / scaleFactorProvider()).toInt()
        return super.scrollVerticallyBy(scrollAmount, recycler, state)
    }
}
