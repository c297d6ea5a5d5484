package items.compose

import app.R

/** Layout of co.quateto.items.common.BorderlessButtonItem. */
object LayoutIds {
    val borderlessLayout: Int = R.layout.item_borderless_button
}

/** View ids of BorderlessButtonItem; borderlessType is also its view type. */
object ViewIds {
    val borderlessType: Int = R.id.borderless_button_item
    val button: Int = R.id.borderless_button
}
