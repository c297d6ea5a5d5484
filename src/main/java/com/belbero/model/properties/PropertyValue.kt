/*
 * Models typed property values that all share the same identifying fields and differ only in the
 * type of their value. A custom serializer handles the sealed base, while each subclass also has
 * its own generated serializer. Each subclass implements valueToString differently: Text, Number
 * and Date turn only the value into a string, but Attachment and MultiSelect encode their whole
 * object as JSON.
 */
package com.belbero.model.properties

import com.belbero.model.attachment.Attach
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

@Serializable(PropertyValueSerializer::class)
public sealed class PropertyValue {

    public abstract val id: Long
    public abstract val name: String
    public abstract val dataType: DataType
    public abstract val entityType: EntityType
    public abstract val field: PropertyType

    /**
     * Text, Number and Date give null when their value is null. Attachment and MultiSelect never
     * give null.
     */
    public abstract fun valueToString(): String?

    @Serializable
    public data class Attachment(
        override val id: Long,
        override val name: String,
        @SerialName("data_type") override val dataType: DataType = DataType.UNKNOWN,
        @SerialName("entity_type") override val entityType: EntityType = EntityType.UNKNOWN,
        override val field: PropertyType = PropertyType.CUSTOM,
        public val value: List<Attach> = emptyList(),
    ) : PropertyValue() {

        // serializer() here is Attachment's own generated serializer, so the output includes id
        // and name, not just the list. The default Json leaves out properties still at their
        // defaults, so an empty value list or UNKNOWN types are omitted.
        override fun valueToString(): String =
            Json.encodeToString(serializer(), this)
    }

    @Serializable
    public data class Text(
        override val id: Long,
        override val name: String,
        @SerialName("data_type") override val dataType: DataType = DataType.UNKNOWN,
        @SerialName("entity_type") override val entityType: EntityType = EntityType.UNKNOWN,
        override val field: PropertyType = PropertyType.CUSTOM,
        public val value: String? = null,
    ) : PropertyValue() {

        /**
         * Passes the raw text through unchanged, so null stays null.
         */
        override fun valueToString(): String? = value
    }

    @Serializable
    public data class Number(
        override val id: Long,
        override val name: String,
        @SerialName("data_type") override val dataType: DataType = DataType.UNKNOWN,
        @SerialName("entity_type") override val entityType: EntityType = EntityType.UNKNOWN,
        override val field: PropertyType = PropertyType.CUSTOM,
        public val value: Long? = null,
    ) : PropertyValue() {

        /**
         * Gives the plain decimal form, so -42 becomes "-42".
         */
        override fun valueToString(): String? = value?.toString()
    }

    @Serializable
    public data class Date(
        override val id: Long,
        override val name: String,
        @SerialName("data_type") override val dataType: DataType = DataType.UNKNOWN,
        @SerialName("entity_type") override val entityType: EntityType = EntityType.UNKNOWN,
        override val field: PropertyType = PropertyType.CUSTOM,
        @Contextual public val value: LocalDate? = null,
    ) : PropertyValue() {

        /**
         * A missing date gives null rather than an empty string.
         */
        override fun valueToString(): String? = value?.let(::dateToString)

        public companion object {

            // Joda formatters are immutable, so every Date value can share this one instance.
            private val formatter: DateTimeFormatter =
                DateTimeFormat.forPattern("dd.MM.yyyy")

            // Day and month are padded to two digits, so the fifth of March is printed as "05.03."
            // followed by the year.
            public fun dateToString(dateTime: LocalDate): String =
                dateTime.let(formatter::print)
        }
    }

    @Serializable
    public data class MultiSelect(
        override val id: Long,
        override val name: String,
        @SerialName("data_type") override val dataType: DataType = DataType.UNKNOWN,
        @SerialName("entity_type") override val entityType: EntityType = EntityType.UNKNOWN,
        override val field: PropertyType = PropertyType.CUSTOM,
        @JvmField public val value: List<Long>? = null,
    ) : PropertyValue() {

        /**
         * As with Attachment, this encodes the whole object, and a null value list is omitted
         * because it matches its default.
         */
        override fun valueToString(): String =
            Json.encodeToString(serializer(), this)
    }
}
