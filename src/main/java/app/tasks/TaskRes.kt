/*
 * View, layout, drawable and style ids for the task card and task editor, grouped by resource
 * type. Each id is tagged with the annotation that lets lint check where it is used.
 */
package app.tasks

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import app.R

/**
 * Ids of the task card's and task editor's views and item types.
 */
object Ids {
    /**
     * These four ids also act as item type ids for the editor's rows. Each pairs with a layout in
     * Layouts, for example taskContentFieldItem with itemTaskContentField.
     */
    @IdRes val taskContentFieldItem: Int = R.id.task_content_field_item
    @IdRes val taskDueAtFieldItem: Int = R.id.task_due_at_field_item
    @IdRes val taskPerformersItem: Int = R.id.task_performers_item
    @IdRes val taskLinkFieldType: Int = R.id.task_link_field_type
    @IdRes val content: Int = R.id.task_content
    @IdRes val kind: Int = R.id.task_kind
    /**
     * These are the choices under kind, one per task kind.
     */
    @IdRes val kindCall: Int = R.id.task_kind_call
    @IdRes val kindMeeting: Int = R.id.task_kind_meeting
    @IdRes val kindEvent: Int = R.id.task_kind_event
    @IdRes val kindReminder: Int = R.id.task_kind_reminder
    @IdRes val kindEmail: Int = R.id.task_kind_email
    /**
     * These ids belong to the performers row layout.
     */
    @IdRes val container: Int = R.id.task_performers_container
    @IdRes val placeholder: Int = R.id.task_performers_placeholder
    @IdRes val actionButton: Int = R.id.task_performers_action
    @IdRes val attachButton: Int = R.id.task_attach_button
    @IdRes val outline: Int = R.id.task_link_outline
    @IdRes val attachName: Int = R.id.task_attach_name
    @IdRes val attachType: Int = R.id.task_attach_type
    @IdRes val detach: Int = R.id.task_link_detach
    @IdRes val recycler: Int = R.id.task_create_list
    @IdRes val toolbar: Int = R.id.task_create_toolbar
}

/**
 * Layouts of the task card's and task editor's rows and screens.
 */
object Layouts {
    @LayoutRes val itemTaskContentField: Int = R.layout.item_task_content_field
    @LayoutRes val itemTaskDueAtField: Int = R.layout.item_task_due_at_field
    @LayoutRes val itemTaskPerformers: Int = R.layout.item_task_performers
    @LayoutRes val taskLinkField: Int = R.layout.item_task_link_field
    @LayoutRes val TASK_CREATE: Int = R.layout.screen_task_create
}

/**
 * Icons of the task card's fields.
 */
object ViewIdRes {
    /**
     * This is app.tasks.ViewIdRes, a different object from app.status.ViewIdRes. Imports must name
     * the right package.
     */
    @DrawableRes val priority_spinner: Int = R.drawable.ic_task_priority
}

/**
 * Styles of the task screens' dialogs.
 */
object Styles {
    @StyleRes val alertDialog: Int = R.style.TaskAlertDialog
}
