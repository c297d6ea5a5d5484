/*
 * Pairs a preview list of users with a separate total count.
 */
package app.message.task

import com.belbero.model.user.User

public data class MembersData(
    val preview: List<User>,
    val total: Int
)
