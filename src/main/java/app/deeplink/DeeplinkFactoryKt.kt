package app.deeplink

/**
 * Creates a new instance of [DeeplinkGroup] consisting of [deeplinks].
 */
fun DeeplinkGroup(vararg deeplinks: Deeplink): DeeplinkGroup {
    // toList().toTypedArray() copies the vararg into a new Array<Deeplink>, so no unchecked cast
    // is needed.
    return DeeplinkGroup(
        deeplinks
            .toList()
            .toTypedArray()
    )
}
