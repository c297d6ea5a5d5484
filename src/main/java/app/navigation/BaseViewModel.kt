/*
 * Base class for view models that own a coroutine scope. The scope runs on
 * Dispatchers.Main.immediate, is bound to one Job and is tagged with CoroutineTagContext.
 * Subclasses turn flows into Compose State with asState and may override mainJob, which destroy
 * runs just before cancelling the scope.
 */
package app.navigation

import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import coroutines.CoroutineTagContext
import coroutines.launchIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import app.extensions.android.Disposable
import logging.Logger
import org.koin.core.component.KoinComponent

abstract class BaseViewModel : KoinComponent, Disposable {
    protected val job = Job()
    protected val scope = CoroutineScope(
        job +
                Dispatchers.Main.immediate +
                CoroutineTagContext()
    )

    protected val mutex = Mutex()

    protected open fun mainJob() {

    }

    /**
     * Returns a State that holds the initial value at once; each later emission, collected in
     * scope, overwrites it.
     */
    protected fun <T> Flow<T>.asState(
        initial: T,
        policy: SnapshotMutationPolicy<T> = referentialEqualityPolicy(),
    ): State<T> {
        val mutableState = mutableStateOf(initial, policy)
        launchIn(scope) {
            mutableState.value = it
        }
        return mutableState
    }

    override fun destroy() {
        Logger.output.log(this, "ViewModel is destroyed")
        // mainJob runs while the scope is still active, but anything it launches in scope is
        // cancelled by the next line.
        mainJob()
        scope.cancel()
        Logger.output.log(this, "ViewModel is being destroyed")
    }
}
