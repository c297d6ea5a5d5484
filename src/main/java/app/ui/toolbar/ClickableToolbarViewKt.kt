package app.ui.toolbar

import kotlinx.coroutines.flow.Flow
import bindings.ViewBinder
import com.belbero.ui.views.groups.ClickableToolbarView

/**
 * Makes the indicator of the toolbar visible or hidden.
 * @param flow the flow of visibility flag.
 */
fun ViewBinder<ClickableToolbarView>.bindIndicator(flow: Flow<Boolean>) {
    // Every emitted flag is applied to the view as it arrives.
    bind(flow) { visible ->
        view.setIndicatorVisible(visible)
    }
}

/**
 * Updates the text of the toolbar subtitle.
 * @param flow the flow of subtitle text to set.
 */
fun ViewBinder<ClickableToolbarView>.bindSubtitle(flow: Flow<String?>) {
    // A null value is passed through to the view unchanged.
    bind(flow) { subtitle ->
        view.setSubtitle(subtitle)
    }
}

/**
 * Updates the text of the toolbar title.
 * @param flow the flow of title text to set.
 */
fun ViewBinder<ClickableToolbarView>.bindTitle(flow: Flow<String?>) {
    bind(flow) { title ->
        view.setTitle(title)
    }
}
