package selectusersapi

import app.deeplink.Deeplink
import com.belbero.model.user.select.SelectionParameters
import kotlinx.parcelize.Parcelize

/**
 * Opens the user picker with the given selection parameters.
 */
@Parcelize
class SelectUsersDeeplink(val parameters: SelectionParameters) : Deeplink
