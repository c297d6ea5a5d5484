/*
 * Resource ids for the task screens. Strings holds string ids for the list's groups and empty
 * states, the card's fields, the delete-failure dialog, the link section and the notification
 * channel. Icons holds drawable ids plus one colour id. Each value is a plain Int from R. It is
 * annotated so that lint checks it is passed where that resource type is expected.
 */
package app.tasks

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.R

/**
 * Texts of the task screens: the task list's groups and empty states, the task card's fields, the
 * create screen's links, and the task notification channel.
 */
object Strings {
    @StringRes val noTasks: Int = R.string.tasks_no_tasks
    @StringRes val dateAction: Int = R.string.tasks_date_action
    /**
     * These are the section headers of the grouped list.
     */
    @StringRes val groupOverdue: Int = R.string.tasks_group_overdue
    @StringRes val groupToday: Int = R.string.tasks_group_today
    @StringRes val groupUpcoming: Int = R.string.tasks_group_upcoming
    /**
     * groupDone uses the same string as the COMPLETED tab's title.
     */
    @StringRes val groupDone: Int = R.string.tasks_tab_completed
    @StringRes val emptyTasksTitle: Int = R.string.tasks_empty_title
    @StringRes val emptyTasksDescription: Int = R.string.tasks_empty_description
    @StringRes val emptySearchTitle: Int = R.string.tasks_empty_search_title
    @StringRes val emptySearchDescription: Int = R.string.tasks_empty_search_description
    @StringRes val add_performers: Int = R.string.task_add_performers
    /**
     * performers and taskPerformers point to the same string.
     */
    @StringRes val performers: Int = R.string.task_performers
    @StringRes val taskPerformers: Int = R.string.task_performers
    @StringRes val due_date: Int = R.string.task_due_date
    @StringRes val dueAtNotSet: Int = R.string.task_due_at_not_set
    @StringRes val priority: Int = R.string.task_priority
    /**
     * These three are the title, message and action button of the dialog shown when deleting a
     * task fails.
     */
    @StringRes val delete_failed_title: Int = R.string.task_delete_failed_title
    @StringRes val delete_failed_message: Int = R.string.task_delete_failed_message
    @StringRes val delete_failed_action: Int = R.string.task_delete_failed_action
    @StringRes val linkDiscussion: Int = R.string.task_link_discussion
    @StringRes val linkTitle: Int = R.string.task_link_title
    @StringRes val linkedDiscussion: Int = R.string.task_linked_discussion
    /**
     * The channel name and description appear in the system's notification settings for this app.
     */
    @StringRes val taskChannelName: Int = R.string.task_channel_name
    @StringRes val taskChannelDescription: Int = R.string.task_channel_description
    /**
     * There is one label per task kind. These match Ids.kindCall through Ids.kindEmail.
     */
    @StringRes val taskContentCall: Int = R.string.task_content_call
    @StringRes val taskContentMeeting: Int = R.string.task_content_meeting
    @StringRes val taskContentEvent: Int = R.string.task_content_event
    @StringRes val taskContentReminder: Int = R.string.task_content_reminder
    @StringRes val taskContentEmail: Int = R.string.task_content_email
}

/**
 * Icons of the task screens.
 */
object Icons {
    @DrawableRes val back: Int = R.drawable.ic_back
    @DrawableRes val search: Int = R.drawable.ic_tasks_search
    @DrawableRes val emptyTasks: Int = R.drawable.ic_tasks_empty
    @DrawableRes val emptySearch: Int = R.drawable.ic_tasks_empty_search
    @DrawableRes val taskPerformers: Int = R.drawable.ic_task_performers
    /**
     * This is a colour id, not a drawable. Read it with colour APIs.
     */
    @ColorRes val field_background: Int = R.color.task_field_background
    @DrawableRes val linkOpen: Int = R.drawable.ic_link_open
    @DrawableRes val linkDetach: Int = R.drawable.ic_link_detach
    /**
     * This uses the same ic_chat drawable as the drafts screen's go-to-chat icon.
     */
    @DrawableRes val linkedDiscussion: Int = R.drawable.ic_chat
}
