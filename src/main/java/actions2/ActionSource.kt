/*
 * An action that hands out a deferred through which its result arrives.
 */
package actions2

import kotlinx.coroutines.CompletableDeferred

interface ActionSource<T> : Action {

    fun flow(): CompletableDeferred<T>
}
