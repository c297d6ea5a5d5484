/*
 * Binds a CodeView to two state flows in both directions. Each code the view reports is written to
 * the code flow and clears any pending error. The error flow in turn sets the view's state.
 */
package com.belbero.code.view

import bindings.ViewBinder
import kotlinx.coroutines.flow.MutableStateFlow

fun ViewBinder<CodeView>.bind(
    flow: MutableStateFlow<String>,
    error: MutableStateFlow<String?>
) {
    view.setOnCodeListener { code -> updateFlows(flow, error, code) }
    // A non-null error shows ERROR. Null resets the view to UNKNOWN, so the first input after an
    // error also clears the error state.
    bind(error) { value ->
        if (value != null) {
            view.state = CodeView.State.ERROR
        } else {
            view.state = CodeView.State.UNKNOWN
        }
    }
}

private fun updateFlows(
    flowChanged: MutableStateFlow<String>,
    flowError: MutableStateFlow<String?>,
    code: String
) {
    flowChanged.value = code
    // Null is written only when an error is actually set.
    if (flowError.value != null) {
        flowError.value = null
    }
}
