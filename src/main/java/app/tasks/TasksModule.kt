/*
 * Registers the task feature's Koin bindings. View models are created for each request from a
 * passed id or args. The deeplink handler, a task cache, the repository and a notification bridge
 * are single instances.
 */
package app.tasks

import app.cache2.createLongKeyCache
import app.navigation.DeeplinkNavigator
import app.task.errors.TaskRepository
import app.tasks.screen.TasksViewModel
import bridge.Bridge
import com.belbero.model.task.Task
import org.koin.core.qualifier.named
import org.koin.dsl.module
import task.args.TaskCreateArgs
import task.args.TaskCreateViewModel
import task.notification.TaskNotificationBridge
import tasks.screen.task.TaskViewModel

val TasksModule = module {
    factory { (chatId: Long) -> TasksViewModel(chatId) }

    factory { (taskId: Long) -> TaskViewModel(taskId) }

    factory { (args: TaskCreateArgs) -> TaskCreateViewModel(args) }

    // Named qualifiers keep this binding apart from other DeeplinkNavigator and Bridge bindings.
    single<DeeplinkNavigator>(named("task")) { DeeplinkHandler() }

    // Task cache, keyed by the Task class name
    single(named(Task::class.qualifiedName ?: "")) { createLongKeyCache(Task::class, 3600L, -1L) }

    single { TaskRepository() }

    single<Bridge>(named("task_notification")) { TaskNotificationBridge() }
}
