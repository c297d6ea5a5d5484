/*
 * Describes which pool of people a selection draws from, either everyone or a chat-based set.
 */
package com.belbero.model.user.select

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * User group for user selection
 */
sealed class UserGroup: Parcelable {

    @Parcelize
    data object Employees : UserGroup()

    /**
     * The JvmField annotations expose these values to Java code as plain fields instead of
     * getters.
     */
    @Parcelize
    class ChatCandidates(
        @JvmField val chatId: Long,
        @JvmField val membersAllowed: Boolean,
        @JvmField val tagsAllowed: Boolean
    ) : UserGroup()

    @Parcelize
    class ChatMembers(val chatId: Long) : UserGroup()

}
