/*
 * Enumerates the data types a property can carry, each paired with a string resource for its title
 * and decoded from a lowercase serial name.
 */
package com.belbero.model.properties

import com.belbero.model.properties.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DataType(
    val titleRes: Int
) {
    /**
     * Each serial name equals the lowercased constant name, which PropertyValueSerializer relies
     * on when it matches raw data_type text.
     */
    @SerialName("static") STATIC(R.string.data_type_static),
    @SerialName("string") STRING(R.string.data_type_string),
    @SerialName("number") NUMBER(R.string.data_type_number),
    @SerialName("date") DATE(R.string.data_type_date),
    @SerialName("list") LIST(R.string.data_type_list),
    @SerialName("attachment") ATTACHMENT(R.string.data_type_attachment),
    @SerialName("link") LINK(R.string.data_type_link),
    @SerialName("entity") ENTITY(R.string.data_type_entity),
    @SerialName("string_list") STRING_LIST(R.string.data_type_string_list),
    @SerialName("multi_select") MULTI_SELECT(R.string.data_type_multi_select),
    @SerialName("number_list") NUMBER_LIST(R.string.data_type_number_list),
    /**
     * Serves as the default and fallback for unmatched types.
     */
    UNKNOWN(R.string.data_type_unknown),
}
