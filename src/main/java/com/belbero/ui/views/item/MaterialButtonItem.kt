/*
 * A list item that shows a MaterialButton labelled from a string resource, with its enabled state
 * held in a MutableStateFlow inside the item. When the holder is attached, it binds the button's
 * enabled state to that flow; bind itself only sets the text. Clicks are handled by the event hook
 * from createOnClickListener. That hook attaches only to holders whose class is exactly
 * MaterialButtonViewHolder, and it passes the view's context and the item to the caller's
 * callback.
 */
package com.belbero.ui.views.item

import kotlinx.coroutines.flow.MutableStateFlow
import com.mikepenz.fastadapter.FastAdapter
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import bindings.ViewBinder
import bindings.bindEnabled
import com.google.android.material.button.MaterialButton
import com.belbero.ui.views.LayoutRes
import com.belbero.ui.views.ViewIdRes
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem

class MaterialButtonItem(@JvmField val textRes: Int) : DecoratedItem<MaterialButtonItem.MaterialButtonViewHolder>() {

    override val layoutRes: Int
        get() = LayoutRes.itemMaterialButton

    override val type: Int
        get() = ViewIdRes.materialButtonItem

    /**
     * The button starts enabled. Writing to enabledFlow is how callers change that state while the
     * holder's binding is active.
     */
    private val enabled: MutableStateFlow<Boolean> = MutableStateFlow(true)

    override fun generateId(): Long {
        // The id is the label resource itself, so two buttons with the same label resource get the
        // same id.
        return textRes.toLong()
    }

    override fun createViewHolder(v: View): MaterialButtonViewHolder {
        return MaterialButtonViewHolder(v)
    }

    val enabledFlow: MutableStateFlow<Boolean>
        get() = enabled

    class MaterialButtonViewHolder(view: View) : CoroutineViewHolder<MaterialButtonItem>(view) {

        @JvmField
        val button: MaterialButton = view as MaterialButton

        override fun onItemAttached(item: MaterialButtonItem) {
            bindView(button) { bindEnabled(item) }
        }

        override fun bind(item: MaterialButtonItem, payloads: List<Any>) {
            button.setText(item.textRes)
        }

        private fun ViewBinder<MaterialButton>.bindEnabled(item: MaterialButtonItem) {
            bindEnabled(item.enabledFlow)
        }
    }

    companion object {

        fun createOnClickListener(
            onClick: (context: Context, item: MaterialButtonItem) -> Unit
        ): EventHook<DecoratedItem<*>> {
            return MaterialButtonClickAction(onClick)
        }

        private class MaterialButtonClickAction(
            private val action: (context: Context, item: MaterialButtonItem) -> Unit
        ) : ClickEventHook<DecoratedItem<*>>() {

            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // The classes are compared exactly, so a subclass of this holder gets no click
                // view and the hook skips it.
                if (viewHolder.javaClass == MaterialButtonViewHolder::class.java) {
                    return (viewHolder as MaterialButtonViewHolder).button
                }
                return null
            }

            override fun onClick(
                v: View,
                position: Int,
                fastAdapter: FastAdapter<DecoratedItem<*>>,
                item: DecoratedItem<*>
            ) {
                @Suppress("UNCHECKED_CAST")
                val materialButtonItem = item as MaterialButtonItem
                action(v.context, materialButtonItem)
            }
        }
    }
}
