package actions2

import app.navigation.NavigationRes

/**
 * Default and generic notify dialog action.
 *
 */
object DefaultDialogAction : DialogAction(
    titleRes = NavigationRes.titleRes,
    messageRes = NavigationRes.messageRes,
    buttonRes = NavigationRes.buttonRes
)
