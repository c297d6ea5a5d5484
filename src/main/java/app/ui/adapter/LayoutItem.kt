/*
 * Builds a RecyclerView holder by inflating the layout resource a subclass names, then passing
 * that view to the subclass's createViewHolder.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class LayoutItem<VH : RecyclerView.ViewHolder> : SelectableItem2<VH>(), ItemAdapter<VH> {

    override fun getViewHolder(parent: ViewGroup): VH {
        val v = inflateView(parent.context, parent)
        return createViewHolder(v)
    }

    open fun inflateView(ctx: Context, parent: ViewGroup?): View {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent is
        // still passed for layout params.
        return LayoutInflater.from(ctx).inflate(layoutRes, parent, false)
    }

    abstract val layoutRes: Int
    abstract fun createViewHolder(v: View): VH
}
