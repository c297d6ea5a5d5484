/*
 * Bundles the settings for one user selection flow as a Parcelable. Each implementation parcels
 * only its constructor arguments. Every property marked IgnoredOnParcel is recomputed from those
 * arguments when the object is rebuilt, so the derived settings stay fixed per class and cannot
 * drift from the arguments.
 */
package com.belbero.model.user.select

import android.os.Parcelable
import com.belbero.model.user.R
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Parameters used for selecting users for some action
 */
interface SelectionParameters: Parcelable {

    /**
     * Group of candidate users/groups
     */
    val userGroup: UserGroup

    /**
     * User selection mode - ADD or SELECT
     */
    val selectionMode: SelectionMode

    /**
     * Amount selection mode - single or multiple
     */
    val amountMode: AmountMode

    /**
     * List of initially selected users
     */
    val initialUsers: List<Long>

    /**
     * Whether to include the self user
     */
    val includeSelf: Boolean

    /**
     * Title string resource
     */
    val title: Int

    /**
     * Whether invitation is available
     */
    val canInvite: Boolean

    /**
     * Parameters for task addition
     */
    @Parcelize
    class AddToTask(
        override val initialUsers: List<Long>,
        private val chatId: Long?
    ) : SelectionParameters {
        /**
         * A non-null chatId limits candidates to that chat's members; null falls back to all
         * employees.
         */
        @IgnoredOnParcel
        override val userGroup: UserGroup =
            if (chatId != null) UserGroup.ChatMembers(chatId) else UserGroup.Employees
        @IgnoredOnParcel
        override val selectionMode: SelectionMode = SelectionMode.ADD
        @IgnoredOnParcel
        override val amountMode: AmountMode = AmountMode.MULTIPLE
        @IgnoredOnParcel
        override val includeSelf: Boolean = true
        @IgnoredOnParcel
        override val title: Int = R.string.title_task_add
        @IgnoredOnParcel
        override val canInvite: Boolean = false
    }

    /**
     * Parameters for task creation
     */
    @Parcelize
    class CreateTask(
        override val initialUsers: List<Long>,
        private val chatId: Long?
    ) : SelectionParameters {
        /**
         * Same candidate rule as AddToTask; the two classes differ only in selectionMode and
         * title.
         */
        @IgnoredOnParcel
        override val userGroup: UserGroup =
            if (chatId != null) UserGroup.ChatMembers(chatId) else UserGroup.Employees
        @IgnoredOnParcel
        override val selectionMode: SelectionMode = SelectionMode.SELECT
        @IgnoredOnParcel
        override val amountMode: AmountMode = AmountMode.MULTIPLE
        @IgnoredOnParcel
        override val includeSelf: Boolean = true
        @IgnoredOnParcel
        override val title: Int = R.string.title_task_create
        @IgnoredOnParcel
        override val canInvite: Boolean = false
    }

    /**
     * Parameters for adding to a chat
     */
    @Parcelize
    class AddToChat(
        private val chatId: Long,
        private val membersAllowed: Boolean,
        private val tagsAllowed: Boolean,
        private val titleResource: Int
    ) : SelectionParameters {
        /**
         * Declared with the narrower ChatCandidates type so callers can read its chatId and
         * allowance flags without a cast.
         */
        @IgnoredOnParcel
        override val userGroup: UserGroup.ChatCandidates =
            UserGroup.ChatCandidates(chatId, membersAllowed, tagsAllowed)
        @IgnoredOnParcel
        override val selectionMode: SelectionMode = SelectionMode.SELECT
        @IgnoredOnParcel
        override val amountMode: AmountMode = AmountMode.MULTIPLE
        /**
         * The current user is excluded from the candidates for chat additions.
         */
        @IgnoredOnParcel
        override val includeSelf: Boolean = false
        /**
         * Chat additions always start with nothing selected, so no list is parcelled.
         */
        @IgnoredOnParcel
        override val initialUsers: List<Long> = emptyList()
        /**
         * Unlike the task classes, the title comes from the caller and is kept through the
         * parcelled titleResource.
         */
        @IgnoredOnParcel
        override val title: Int = titleResource
        /**
         * Only chat additions offer email invites; both task variants set this to false.
         */
        @IgnoredOnParcel
        override val canInvite: Boolean = true
    }

}
