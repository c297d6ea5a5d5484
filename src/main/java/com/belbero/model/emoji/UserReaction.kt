/*
 * Pairs one user with a list of reactions.
 */
package com.belbero.model.emoji

import com.belbero.model.user.User

class UserReaction(
    val user: User,
    val reactions: List<Reaction>
)
