/*
 * Binds an Int flow to the OutlineLayout's icon through setIcon.
 */
package com.belbero.ui.views

import bindings.ViewBinder
import kotlinx.coroutines.flow.Flow

fun ViewBinder<out OutlineLayout>.icon(data: Flow<Int>) {
    bind(data) {
        view.setIcon(it)
    }
}
