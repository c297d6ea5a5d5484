package app.resources

import app.R

/** Layouts the call screens inflate. */
object LayoutIds {
    /** The call setup sheet: one ComposeView ([ViewIds.composeView]). */
    val setupCall: Int = R.layout.setup_call
}

/** Views the call screens bind. */
object ViewIds {
    val composeView: Int = R.id.setup_call_compose
}
