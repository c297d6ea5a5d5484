package app.config

/**
 * Button actions that start out locked on a message built from a local row: a message that has not
 * been sent has no button callback pending, so none is locked.
 */
fun defaultButtonsConfig(): List<String> = emptyList()
