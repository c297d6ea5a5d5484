/*
 * Passes selectable users between screens the same way: one side offers the list under
 * USERS_RESULT_TAG, and the other reads it through a suspending call.
 */
package user.results

import app.results.ScreenResults
import com.belbero.model.user.select.SelectableUser

const val USERS_RESULT_TAG = "USERS_RESULT_TAG"

suspend fun ScreenResults.getUsersResult(): List<SelectableUser> {
    return awaitResult(USERS_RESULT_TAG)
}

/**
 * This tag is separate from the bots tag, so the two lists are stored under different keys.
 */
fun ScreenResults.setUsersResult(result: List<SelectableUser>): Boolean {
    return offerResult(USERS_RESULT_TAG, result)
}
