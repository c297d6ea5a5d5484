package com.belbero.ui.views

import bindings.ViewBinder
import kotlinx.coroutines.flow.Flow as ValueStream

/**
 * Each value from the stream is applied as the icon resource through setIcon.
 */
fun ViewBinder<out OutlineLayout>.icon(data: ValueStream<Int>) {
    bind(data) {
        view.setIcon(it)
    }
}
