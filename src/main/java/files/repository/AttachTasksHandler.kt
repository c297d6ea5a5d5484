/*
 * Keeps a shared list of attachment upload tasks and, in a background coroutine, waits for their
 * uploads and passes the resulting attaches to the subclass's processAttaches. The task list, the
 * current job, the last refresh time and the enabled flag are atomics shared by the public entry
 * points and the running job. updateTasks is the main entry point: an empty list runs refreshTasks
 * and then stopIfIdle, while a non-empty list restarts the upload job. Subclasses supply the
 * scheduler scope, the refresh step, the toast delay and the processing step.
 */
package files.repository

import actions2.GlobalNotifyActions
import actions2.ToastAction
import app.attachment.AttachTask
import app.attachment.awaitUploadedAttach
import app.attachment.awaitUploadedAttachOrNull
import app.phone.isLongDefined
import com.belbero.model.attachment.Attach
import coroutines.createDeferred
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.scope.Scope

abstract class AttachTasksHandler : KoinComponent {

    private val enabled = atomic(false)

    private val tasks = atomic(listOf<AttachTask>())
    private val lastRefresh = atomic(DateTime.now())

    private val scope = CoroutineScope(Dispatchers.Default)
    private val job = atomic<Job>(createDeferred())

    fun setTasks(list: List<AttachTask>) {
        tasks.value = list
    }

    fun getTasks() = tasks.value

    fun updateTasks(tasks: List<AttachTask>) {

        lastRefresh.value = DateTime.now()

        // The restart is skipped only when a running job already covers an equal list; a finished
        // job with the same list still restarts.
        if (job.value.isActive && this.tasks.value == tasks)
            return

        setTasks(tasks)

        if (tasks.isEmpty()) {

            unbindTasks()
        } else {

            restart()
        }
    }

    private fun unbindTasks() {

            job.value.cancel()
            // Storing the refresh job in job means the isActive and isCompleted checks elsewhere
            // see this job and not the cancelled upload job.
            job.value = scope.launch {

                refreshTasks()
                stopIfIdle()
            }
    }

    fun clearTasks() {

        setTasks(listOf())

        job.value.cancel()
    }

    fun stopIfIdle() {

        // The scheduler is closed only while the handler is enabled and no tasks remain.
        if (getTasks().isEmpty() && enabled.value) {

            getScheduler().close()
        }
    }

    fun isEnabled(): Boolean {

        return enabled.value
    }

    fun setEnabled(value: Boolean) {

        enabled.value = value
    }

    fun restartIfNeeded() {

        // A running job is left alone; only a finished job with tasks still left starts a new
        // upload run.
        if (job.value.isCompleted && tasks.value.isNotEmpty()) {

            restart()
        }
    }

    private fun restart(orThrow: Boolean = false) {

        job.value.cancel()
        job.value = scope.launch {

            // In lenient mode, tasks whose upload gives null are dropped here; orThrow switches to
            // awaitUploadedAttach for the strict retry.
            val upload = getTasks().mapNotNull { task ->
                if(orThrow)
                    task.awaitUploadedAttach()
                else
                    task.awaitUploadedAttachOrNull()
            }

            val keys = upload.map { attach -> attach.key }

            val handleFlow = processAttaches(upload)

            if (handleFlow.isSuccess) {

                // Some tasks were not uploaded: notify and retry in strict mode
                if (getTasks().any { element -> element.key !in keys }) {
                    GlobalNotifyActions.send(ToastAction(getDelayMillis()))
                    restart(true)
                } else {
                    // Every task produced an attach and processing succeeded, so the list is
                    // cleared and the scheduler may close.
                    setTasks(listOf())
                    stopIfIdle()
                }
            }

            // On a processing failure only a toast is sent, and the tasks are kept so a later
            // restartIfNeeded can run them again.
            if (handleFlow.exceptionOrNull() != null) {

                GlobalNotifyActions.send(ToastAction(getDelayMillis()))
            }
        }
    }

    fun applyAttachments(attaches: List<Attach>) {

        // If two attaches share a key, associateBy keeps the last one.
        val attachmentsMap = attaches.associateBy { it.key }

        val localTasks = getTasks()

        localTasks.forEach { task ->

            val attach = attachmentsMap[task.key]
            if (attach != null) {
                task.setAttach(attach)
            }
        }
    }

    suspend fun handlePossibleNow(): Result<Any?> {

        // A completed job means there is no pending upload run to cut short.
        if (job.value.isCompleted) {
            return Result.success(Unit)
        }

        // Only tasks that already hold an attach are processed; this does not wait for uploads
        // still running.
        val toHandle = getTasks().mapNotNull { task -> task.attach }

        val handleFlow = processAttaches(toHandle)

        if (handleFlow.exceptionOrNull() != null) {

            GlobalNotifyActions.send(ToastAction(getDelayMillis()))
        }

        return handleFlow
    }

    protected fun mergeAttaches(current: List<Attach>, pending: List<Attach>) : List<Attach> {

        val remotes = mutableListOf<Attach>()

        val currentByKey = current.associateBy { attach -> attach.key }

        val creations = pending
            .map { attach -> attach.key }
            .toSet()

        // For example, with current {A, B} and pending {A with an id, C with an id, D without
        // one}: D is kept, A is kept because it is in current, C is dropped, and B is added below
        // only if it was created after lastRefresh.
        val (round, round2) = pending.partition { attach -> attach.id.isLongDefined() }

        remotes.addAll(round2)
        remotes.addAll(round.filter { attach -> attach.key in currentByKey.keys })

        // Current attaches missing from pending that were created after the last refresh
        val absolutes = currentByKey.filter { (key, attach) ->

            key !in creations && attach.createdAt.isAfter(lastRefresh.value)
        }

        remotes.addAll(absolutes.values)

        // The result is sorted newest first.
        if (remotes.count() > 1) {

            remotes.sortWith(AttachDateComparator())
        }

        return remotes
    }

    class AttachDateComparator : Comparator<Attach> {
        override fun compare(a: Attach, b: Attach): Int {
            // Comparing b to a, rather than a to b, gives descending createdAt order.
            return b.createdAt.compareTo(a.createdAt)
        }
    }

    protected abstract fun getScheduler() : Scope

    protected abstract suspend fun refreshTasks()

    protected abstract fun getDelayMillis() : Int

    protected abstract suspend fun processAttaches(attaches: List<Attach>) : Result<Any?>
}
