/*
 * Serializable batch of key/value data points labelled with a source and a platform string.
 */
package com.belbero.model.company

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class DataPoints(val source: String, @SerialName("data_points") val dataPoints: List<DataPoint>, val platform: String) {

    companion object {
        /**
         * Converts each map entry to a DataPoint in the map's iteration order and always sets
         * platform to android.
         */
        fun create(source: String, dataPoints: Map<String, String>) = DataPoints(
            source = source,
            dataPoints = dataPoints.map { DataPoint(it.key, it.value) },
            platform = "android",
        )
    }

    @Serializable
    class DataPoint(val key: String, val value: String)
}
