package app.datastore2

import android.content.Context
import androidx.datastore.core.Serializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

open class StateDataStore<T>(
        context: Context,
        name: String,
        serializer: Serializer<T>,
        scope: CoroutineScope,
        initialValue: T = serializer.defaultValue,
        started: SharingStarted = SharingStarted.Eagerly,
) : FileDataStore<T>( context, name, serializer, scope, initialValue) {
    /**
     * Until the file is first read, this holds initialValue rather than the stored data.
     */
    val stateFlow = data.stateIn(scope, started, initialValue)
    fun currentValue(): T = stateFlow.value
}
