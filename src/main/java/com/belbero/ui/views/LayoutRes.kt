/*
 * Collects the shared layout ids in one object. The androidx LayoutRes annotation is imported as
 * LayoutResource because this object already takes the name LayoutRes.
 */
package com.belbero.ui.views

import androidx.annotation.LayoutRes as LayoutResource
import app.R

/**
 * Layouts of the shared views and dialogs.
 */
object LayoutRes {
    @LayoutResource val loadingDialog: Int = R.layout.dialog_loading
    @LayoutResource val viewInputField: Int = R.layout.view_input_field
    @LayoutResource val itemHeader: Int = R.layout.item_header
    @LayoutResource val viewClickableToolbar: Int = R.layout.view_clickable_toolbar
    @LayoutResource val itemMaterialButton: Int = R.layout.item_material_button
    @LayoutResource val legendItem: Int = R.layout.legend_item
}
