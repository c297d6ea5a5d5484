/*
 * A spinner-backed selection field that stores the chosen position in a state flow and publishes
 * each accepted choice through a channel, which valueFlow exposes. The Holder gives the item's
 * adapter to a ReselectableSpinner and binds the enabled state and the selected position from the
 * item's flows. When a selection arrives it may go to selectionListener first; a true result stops
 * it. bindPayloadable sets the outline hint from the property name, sets the icon and tints the
 * spinner background.
 */
package co.quateto.fields.properties.item

import android.view.View
import android.widget.BaseAdapter
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import app.ui.widgets.bindSelectedPosition
import bindings.bindEnabled
import com.belbero.model.properties.Property
import com.belbero.ui.views.OutlineLayout
import com.belbero.ui.views.spinner.ReselectableSpinner
import fields.R
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import fields.Listable
import kotlinx.coroutines.flow.receiveAsFlow

internal class SpinnerFieldItem<T>(
  override val property: Property,
  private val initialPosition: Int,
  val adapter2: BaseAdapter,
  val enabled: Flow<Boolean>,
  @DrawableRes
  @JvmField val iconRes: Int
) : DecoratedItem<SpinnerFieldItem.Holder<T>>(), Listable<T> {

  override fun createViewHolder(v: View): Holder<T> {
    return Holder(v)
  }
  override val layoutRes: Int = R.layout.item_spinner_field
  override val type: Int = R.id.spinner_field_item

  @JvmField
  val selectedPosition = MutableStateFlow(initialPosition)
  @JvmField
  val errorMessage = MutableStateFlow<String?>(null)

  /**
   * Channel() has no buffer, so send waits until a collector receives. Through receiveAsFlow each
   * value reaches only one collector.
   */
  val events: Channel<T> = Channel()
  override val valueFlow = events.receiveAsFlow()

  override fun showError(message: String) {
    errorMessage.value = message
  }

  // Item at the selected position, or null when the adapter cannot provide it
  override fun selectedValue(): T? =
    runCatching { adapter2.getItem(selectedPosition.value) as T? }.getOrNull()

  companion object {
    const val DEFAULT_PADDING = 8
  }

  class Holder<T>(view: View) : CoroutineViewHolder<SpinnerFieldItem<T>>(view) {

    /**
     * The root of the layout must be an OutlineLayout, or the cast fails when the holder is built.
     */
    private val outlineLayout = view as OutlineLayout
    private val spinner: ReselectableSpinner = view.findViewById(R.id.spinner)!!

    override fun bindFlows(item: SpinnerFieldItem<T>) {
      bind(spinner) {
        bindEnabled(item.enabled)

        val adapter = item.adapter2

        view.adapter = adapter

        view.onItemSelectedListener = { position, user ->
          val selectedItem = adapter.getItem(position) as T
          if (position != item.selectedPosition.value || user) {
            // With no listener the result is false and the selection is applied; a listener that
            // returns true takes over and skips both the position update and the send.
            val result = selectionListener?.let { listener ->
              listener(item, position)
            } ?: false
            // The update runs in the holder's scope because send suspends until the value is
            // received.
            if (result != true) scope.launch {
              item.selectedPosition.value = position

              item.events.send(selectedItem)
            }
          }
        }

        bindSelectedPosition(item.selectedPosition)
      }

      // The spinner is set once to the stored position right after binding, apart from the flow
      // binding.
      spinner.setSelectionSilently(item.selectedPosition.value)
    }

    override fun bindPayloadable(item: SpinnerFieldItem<T>, payloads: List<Any>) {
      outlineLayout.setHint(item.property.name)

      outlineLayout.setIcon(item.iconRes)

      // mutate() keeps the tint from reaching other views that share the same drawable state.
      val bg = DrawableCompat.wrap(spinner.background.mutate()).also {
        DrawableCompat.setTint(it, ContextCompat.getColor(itemView.context, R.color.spinner_tint))
      }

      spinner.background = bg
    }

    var selectionListener: ((item: SpinnerFieldItem<T>, position: Int) -> Boolean)? = null
      private set
  }

}
