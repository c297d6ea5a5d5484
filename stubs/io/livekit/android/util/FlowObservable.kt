// Stand-in for the livekit-android SDK's client (io.livekit.android.**), which can't run here: its
// WebRTC native library is built for Android devices only. Observable properties: a property kept in
// a StateFlow (FlowDelegate) and `flow`, the StateFlow behind such a property. Only what the app calls.
package io.livekit.android.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FlowDelegate<T>(initial: T) : ReadWriteProperty<Any?, T> {
    internal val state = MutableStateFlow(initial)
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        state.value = value
    }
}

/** The property's values as they change, starting with the current one. */
@Suppress("UNCHECKED_CAST")
val <T> KProperty0<T>.flow: StateFlow<T>
    get() {
        isAccessible = true
        return (getDelegate() as FlowDelegate<T>).state
    }
