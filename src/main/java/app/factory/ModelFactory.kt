/*
 * Describes a factory by the adapter extension class it serves; ModelFactoryRegistry uses that
 * class as its map key.
 */
package app.factory

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.IAdapterExtension

@Suppress("unused")
interface ModelFactory<T : IAdapterExtension<out IItem<out RecyclerView.ViewHolder>>> {

    val modelClass: Class<T>

}
