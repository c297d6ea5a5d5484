/*
 * Models the items a user picker can show: single users, tag-based groups and email invites behind
 * one sealed interface. Each variant wraps its source object and derives the common id, key, name
 * and image from it. Equality and hash codes use only the source identity, so flags such as
 * isSelectable or isSelected do not affect set or list membership.
 */
package com.belbero.model.user.select

import app.phone.hashCodeLong
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.tag.Tag

/**
 * User selection item
 */
sealed interface SelectableUser {

    /**
     * Numeric ids of different variants can coincide, so use distinctId when items of mixed kinds
     * share one key space.
     */
    val id: Long

    val distinctId: String

    val name: String

    val image: AvatarImage?

    val isSelectable: Boolean

    /**
     * Selection item for a single user
     */
    class User(
        val user: com.belbero.model.user.User,
        override val isSelectable: Boolean,
        val isSelected: Boolean = false
    ) : SelectableUser {

        override val id: Long = user.id

        /**
         * The prefix keeps keys apart across variants, e.g. user id 5 gives "user5" while tag id 5
         * gives "tag5".
         */
        override val distinctId: String = "user$id"

        override val name: String = user.displayName

        override val image: AvatarImage? = user.thumbAvatarImage()

        /**
         * Compares only user ids, so two items for the same user with different isSelected or
         * isSelectable values are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            return other is User && other.user.id == user.id
        }

        /**
         * Hashes the same id that equals compares, keeping equal items in the same hash bucket.
         */
        override fun hashCode(): Int {
            return user.id.hashCode()
        }
    }

    /**
     * Selection item for a user group
     */
    class Group(
        val tag: Tag,
        override val isSelectable: Boolean
    ) : SelectableUser {

        override val id: Long = tag.id

        override val distinctId: String = "tag$id"

        override val name: String = tag.name

        override val image: AvatarImage?
            get() = null

        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            return other is Group && other.tag.id == tag.id
        }

        override fun hashCode(): Int {
            return tag.id.hashCode()
        }
    }

    /**
     * Selection item for an email invite proposal
     */
    class Invite(
        val email: String,
        override val isSelectable: Boolean
    ) : SelectableUser {

        /**
         * The numeric id is computed from the email, while equality below still compares the email
         * string itself.
         */
        override val id: Long = hashCodeLong(email)

        /**
         * The raw email serves as the key, with no prefix as for users and tags.
         */
        override val distinctId: String = email

        override val name: String = email

        override val image: AvatarImage?
            get() = null

        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            return other is Invite && other.email == email
        }

        override fun hashCode(): Int {
            return email.hashCode()
        }
    }
}
