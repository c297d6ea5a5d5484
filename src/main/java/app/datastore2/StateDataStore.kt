package app.datastore2

import android.content.Context
import androidx.datastore.core.Serializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

open class StateDataStore<T>(
        context: Context,
        fileName: String,
        serializer: Serializer<T>,
        scope: CoroutineScope,
        defaultValue: T = serializer.defaultValue,
        sharingStarted: SharingStarted = SharingStarted.Eagerly,
) : FileDataStore<T>( context, fileName, serializer, scope, defaultValue) {
    /**
     * Until the file is first read, this holds defaultValue rather than the stored data.
     */
    val stateFlow = data.stateIn(scope, sharingStarted, defaultValue)
    fun currentValue(): T = stateFlow.value
}
