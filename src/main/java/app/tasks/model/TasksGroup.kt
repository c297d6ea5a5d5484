package app.tasks.model

import android.content.Context
import app.R

/** The tabs of the task list: one data source each. A chat's list has only [CHAT_TASKS]. */
enum class TasksGroup(private val title: Int) {
    MY_TASKS(R.string.tasks_tab_my),
    CREATED_BY_ME(R.string.tasks_tab_created),
    ALL_TASKS(R.string.tasks_tab_all),
    COMPLETED(R.string.tasks_tab_completed),
    CHAT_TASKS(R.string.tasks_tab_chat);

    fun name(context: Context): String = context.getString(title)
}
