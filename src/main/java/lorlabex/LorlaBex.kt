/*
 * Helpers that each add one custom entry to a LorlaBexMenu, pairing a fixed icon with its matching
 * action type and running the given callback on click.
 */
package lorlabex

import actions.ActionIcons
import actions.ActionTypes

fun LorlaBexMenu.bindFirstAction(onClick: () -> Unit) {
    addCustom(
        ActionIcons.FIRST,
        ActionTypes.FIRST,
        onClick = onClick,
    )
}

fun LorlaBexMenu.bindSecondAction(onClick: () -> Unit) {
    addCustom(
        ActionIcons.SECOND,
        ActionTypes.SECOND,
        onClick = onClick,
    )
}

fun LorlaBexMenu.bindThirdAction(onClick: () -> Unit) {
    addCustom(
        ActionIcons.THIRD,
        ActionTypes.THIRD,
        onClick = onClick,
    )
}
