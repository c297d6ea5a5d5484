/*
 * Bundles a job with two coroutine scopes for sender components.
 */
package app.messenger.component

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

interface SenderStateSource {

    val job: Job

    val scope: CoroutineScope

    val secondaryScope: CoroutineScope

}
