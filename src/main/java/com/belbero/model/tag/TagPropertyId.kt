/*
 * Identifies a tag property as either the built-in group-tags one or a custom one by id. Equality,
 * hashing and string form are defined per case so ids can key maps and round-trip through strings.
 */
package com.belbero.model.tag

import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType

sealed class TagPropertyId {

	object GroupTags : TagPropertyId()

	class Custom(val id: Long) : TagPropertyId()

	// Group tags use the fixed id -2.
	fun id(): Long = when (this) {
		is GroupTags -> -2
		is Custom -> this.id
	}

	override fun equals(other: Any?): Boolean {
		if (other === this) {
			return true
		}
		if (other !is TagPropertyId) {
			return false
		}

		return when (this) {
			is GroupTags -> other is GroupTags
			is Custom -> other is Custom && this.id == other.id
		}
	}

	override fun hashCode(): Int {
		return when (this) {
			is GroupTags -> super.hashCode()
			is Custom -> this.id.hashCode()
		}
	}

	override fun toString(): String {
		return when (this) {
			is GroupTags -> "group_tags"
			is Custom -> this.id.toString()
		}
	}

	companion object {
		/**
		 * Only the GROUP_TAGS field maps to GroupTags; every other property becomes Custom with
		 * its id.
		 */
		fun fromProperty(property: Property): TagPropertyId =
			when (property.field) {
				PropertyType.GROUP_TAGS -> GroupTags
				else -> Custom(property.id)
			}

		fun fromString(string: String?): TagPropertyId =
			if (string == "group_tags") {
				GroupTags
			} else {
				// Anything other than "group_tags" must parse as a Long, so null or empty input
				// throws NumberFormatException.
				Custom((string ?: "").toLong())
			}
	}

}
