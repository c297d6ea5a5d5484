/*
 * Turns task URIs into deeplink objects and pushes the matching screen for each deeplink type onto
 * a Conductor router. parseDeeplink recognises a task list route, a new-task route with an
 * optional due date, and a numeric task id. navigate then opens the task list, the creation form
 * or a single task. fetchUserId links only single-task deeplinks to a task entity.
 */
package app.tasks

import android.net.Uri
import app.deeplink.Deeplink
import app.deeplink.DeeplinkResolver
import app.model.InitialRoute
import app.model.ItemCategory
import app.models.ChatIdParcel
import app.models.ChatPermissionsParcel
import app.models.ScheduledMessage
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import app.phone.endOfDay
import app.tasks.screen.TasksScreen
import com.belbero.repository.account.UserIdFetcher
import org.joda.time.format.DateTimeFormat
import com.bluelinelabs.conductor.Router
import task.args.TaskCreateArgs
import task.args.TaskCreateScreen
import tasks.screen.task.TaskScreen
import kotlin.reflect.KClass

class DeeplinkHandler : DeeplinkNavigator, DeeplinkResolver {
    /**
     * The date formatter is built on first use and reused afterwards.
     */
    private val formatter = lazy { createDateFormatter() }

    private val dateFormatter get() = formatter.value

    private fun createDateFormatter() = DateTimeFormat.forPattern("yyyy-MM-dd")

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        when (deeplink) {
            is ChatPermissionsParcel -> {
                router.pushController(TasksScreen(deeplink.chatId, deeplink.hasPermissions))
            }

            is ScheduledMessage -> {
                router.pushController(TaskCreateScreen(
                    args = TaskCreateArgs(
                        chatId = deeplink.chatId,
                        clientId = deeplink.clientId,
                        dueAt = deeplink.dueAt,
                        content = deeplink.content,
                        from = deeplink.from,
                    )
                ))
            }

            is ChatIdParcel -> router.pushController(TaskScreen(deeplink.id))

            else -> Unit
        }
    }

    override fun parseDeeplink(uri: Uri): Deeplink? {
        // Literal segments are matched first, so "tasks" or "new" never reach the numeric check
        // below.
        when (uri.lastPathSegment) {
            "tasks" -> {
                return InitialRoute(ItemCategory.TASKS)
            }
            "new" -> {
                // -1 when no due date is given
                val dueAt = try {
                    // The yyyy-MM-dd value is moved to the end of its day, so the due time is that
                    // day's end rather than its start.
                    uri.getQueryParameter("task_due_at")
                        ?.let { dateFormatter.parseDateTime(it).endOfDay() }?.millis
                        ?: -1
                } catch (e: IllegalArgumentException) {
                    // A malformed date rejects the whole link instead of falling back to no due
                    // date.
                    return null
                }
                return ScheduledMessage(dueAt = dueAt)
            }
        }
        // A numeric last segment opens a single task
        uri.lastPathSegment?.toLongOrNull()?.let { return ChatIdParcel(it) }

        // A missing or non-numeric last segment, such as "abc", yields no deeplink.
        return null
    }

    override fun fetchUserId(deeplink: Deeplink): Pair<Long, UserIdFetcher.EntityType>? {
        // Only single-task links carry an id to resolve, and that id is paired with the TASK
        // entity type.
        return when (deeplink) {
            is ChatIdParcel -> deeplink.id to UserIdFetcher.EntityType.TASK
            else -> null
        }
    }

    override fun getSchemes() = arrayOf("tasks",
        "tasks/new",
    )

    override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(
        ChatIdParcel::class,
        ChatPermissionsParcel::class,
        ScheduledMessage::class,
    )
}
