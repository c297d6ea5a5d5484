/*
 * Names the three states a user can be in; no serial names are set.
 */
package com.belbero.model.user

enum class UserState {
    Active,
    Suspended,
    Invited
}
