package app.messenger.component

import coroutines.CoroutineTagContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class ComponentScopeProvider : SenderStateSource {

    /**
     * Both scopes share this one Job, so cancelling job cancels work in sendingScope and
     * draftScope together.
     */
    private val typingJob = Job()
    private val sendingScope = CoroutineScope(
        typingJob + Dispatchers.Main + CoroutineTagContext()
    )

    private val draftScope = CoroutineScope(
        typingJob + Dispatchers.IO + CoroutineTagContext()
    )

    override val scope: CoroutineScope get() = sendingScope

    override val secondaryScope: CoroutineScope get() = draftScope

    override val job: Job get() = typingJob
}
