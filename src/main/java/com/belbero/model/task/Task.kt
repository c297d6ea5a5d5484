/*
 * A serializable task record whose fields map JSON keys such as due_at and done_at, with derived
 * checks for editing, completion and due-date grouping against today's local date. The companion
 * formatter turns a due time into a short label: words for yesterday, today and tomorrow, a
 * weekday within the coming week, otherwise a numeric date with the year only when it differs from
 * now. The instance version lowercases that label in the app locale.
 */
package com.belbero.model.task

import com.belbero.model.task.R
import app.phone.getLocale
import android.content.Context
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.properties.PropertyValue
import com.belbero.model.properties.PropertyValueSerializer
import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate

@Serializable
data class Task(
    val id: Long,
    val content: String,
    val priority: Priority? = null,
    @SerialName("due_at") @Contextual val dueAt: DateTime? = null,
    @SerialName("done_at") @Contextual val doneAt: DateTime? = null,
    val user: User,
    val performer: User? = null,
    val performers: List<User> = emptyList(),
    @SerialName("chat_id") val chatId: Long? = null,
    @SerialName("chat_name") val chatName: String? = null,
    @SerialName("chat_type") val chatType: SubTypeChat? = null,
    val permissions: TaskPermissions? = null,
    val kind: TaskKind? = null,
    val properties: List<@Serializable(with = PropertyValueSerializer::class) PropertyValue> = emptyList(),
) {
    /**
     * Null permissions, a false all flag or a done timestamp each make the task read-only.
     */
    val editable: Boolean get() = permissions != null && permissions.all && doneAt == null

    /**
     * A done timestamp alone does not count; a performer must also be set.
     */
    fun isDone() = doneAt != null && performer != null

    fun isForToday() = dueAt != null && dueAt.toLocalDate() == LocalDate.now()

    fun isOverdue() = dueAt != null && dueAt.isBeforeNow

    /**
     * Undated tasks count here, as do dates seven or more days ahead; overdue and today's tasks
     * are never matched.
     */
    fun isOther() = dueAt == null || dueAt.toLocalDate().isAfter(LocalDate.now().plusDays(6))

    fun formattedDueAt(context: Context): String? = formattedDueAt(dueAt, context)
        ?.lowercase(getLocale())

    companion object {
        @JvmStatic
        fun formattedDueAt(dueAt: DateTime?, context: Context): String? {
            dueAt ?: return null

            val now: LocalDate = LocalDate.now()
            val dueDate: LocalDate = dueAt.toLocalDate()
            // Signed calendar-day difference, e.g. due tomorrow gives 1 and yesterday gives -1.
            val diff: Int = Days.daysBetween(now, dueDate).days
            var format = "dd.MM.yyyy"
            // Dates two or more days past show only day and month within the current year.
            if (diff < -1 && dueDate.year != now.year) {
                format = "dd.MM.yyyy"
            } else if (diff < -1 && dueDate.year == now.year) {
                format = "dd.MM"
            } else if (diff == -1) {
                // Quotes make the localized word literal text in the Joda pattern.
                format = "'" + context.getString(R.string.yesterday) + "'"
            } else if (diff == 0) {
                format = "'" + context.getString(R.string.today) + "'"
            } else if (diff == 1) {
                format = "'" + context.getString(R.string.tomorrow) + "'"
            } else if (diff < 7) {
                // Only diff 2 to 6 reaches here, giving an abbreviated weekday name.
                format = "EE"
            } else if (diff >= 7 && dueDate.year == now.year) {
                format = "dd.MM"
            } else if (diff >= 7 && dueDate.year != now.year) {
                format = "dd.MM.yyyy"
            }
            // The time is shown only when the seconds are zero
            if (dueAt.secondOfMinute == 0) {
                format += ", HH:mm"
            }
            return dueAt.toString(format, getLocale())
        }
    }
}
