/*
 * Passes a list of bot users between screens through ScreenResults under one fixed tag.
 */
package user.results

import app.results.ScreenResults
import com.belbero.model.user.User

const val BOTS_RESULT_TAG = "BOTS_RESULT_TAG"

suspend fun ScreenResults.getBotsResult(): List<User> {
    return awaitResult(BOTS_RESULT_TAG)
}

/**
 * Returns offerResult's Boolean unchanged.
 */
fun ScreenResults.setBotsResult(result: List<User>): Boolean {
    return offerResult(BOTS_RESULT_TAG, result)
}
