package app.ui.adapter

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.IItemVHFactory

/** A list row's item: FastAdapter's item interface. */
typealias AdapterItem<VH> = IItem<VH>

/** Makes the view holder of an item's view type: FastAdapter's holder factory. */
typealias ItemAdapter<VH> = IItemVHFactory<VH>
