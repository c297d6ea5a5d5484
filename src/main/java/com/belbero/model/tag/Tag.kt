/*
 * Holds one tag decoded by kotlinx.serialization, with snake_case keys mapped to fields and
 * timestamps handled by a contextual serializer.
 */
package com.belbero.model.tag

import com.belbero.model.tag.R
import android.content.Context
import android.graphics.Color

import androidx.core.content.ContextCompat

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import org.joda.time.DateTime

@Serializable
data class Tag(
	val id: Long,
	val name: String,
	val color: String,
	@SerialName("color_id") val colorId: Long,
	@SerialName("created_at") @Contextual val createdAt: DateTime,
	@SerialName("updated_at") @Contextual val updatedAt: DateTime?,
	@SerialName("relations_count") val relationsCount: Int
) {
	fun color(context: Context): Int {
		// An empty color string falls back to the colorIcon resource; otherwise parseColor throws
		// on text it cannot parse.
		return if (color.isNotEmpty()) Color.parseColor(color) else ContextCompat.getColor(context, R.color.colorIcon)
	}
}
