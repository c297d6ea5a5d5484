/*
 * Gathers the string resource ids of the notification settings, schedule and snooze screens under
 * short names, grouped by section: messages, threads, reactions, tasks, video calls, system, the
 * schedule, snooze choices and the banners. Each field holds only an id, and the caller looks up
 * the text in the app's resources. Pointing a field at another id changes which string its callers
 * show.
 */
package app.notifications.settings

import androidx.annotation.StringRes
import com.belbero.pachca.R

/**
 * The texts of the notification settings, snooze and schedule rows, by the names their callers use.
 */
object NotificationStrings {
    /**
     * The messages and threads groups mirror each other: a header, a row title, the title of its
     * options, and the two choices on and only mentions.
     */
    @StringRes val messagesHeader = R.string.notifications_messages_header
    @StringRes val messagesTitle = R.string.notifications_messages_title
    @StringRes val messagesOptionsTitle = R.string.notifications_messages_options_title
    @StringRes val messagesOn = R.string.notifications_messages_on
    @StringRes val messagesOnlyMentions = R.string.notifications_messages_only_mentions
    @StringRes val threadsHeader = R.string.notifications_threads_header
    @StringRes val threadsTitle = R.string.notifications_threads_title
    @StringRes val threadsOptionsTitle = R.string.notifications_threads_options_title
    @StringRes val threadsOn = R.string.notifications_threads_on
    @StringRes val threadsOnlyMentions = R.string.notifications_threads_only_mentions
    /**
     * Reactions has both a header and a title; tasks and video calls have only a title each.
     */
    @StringRes val reactionsHeader = R.string.notifications_reactions_header
    @StringRes val reactionsTitle = R.string.notifications_reactions_title
    @StringRes val tasksTitle = R.string.notifications_tasks_title
    @StringRes val videoCallsTitle = R.string.notifications_video_calls_title
    @StringRes val systemHeader = R.string.notifications_system_header
    @StringRes val systemTitle = R.string.notifications_system_title
    /**
     * The schedule section: the header, the days and time row titles, the start and end titles,
     * and the day and time choices below.
     */
    @StringRes val scheduleHeader = R.string.notifications_schedule_header
    @StringRes val daysTitle = R.string.notifications_days_title
    @StringRes val timeTitle = R.string.notifications_time_title
    @StringRes val startTitle = R.string.notifications_start_title
    @StringRes val endTitle = R.string.notifications_end_title
    @StringRes val endTimeFormat = R.string.notifications_end_time_format
    @StringRes val daily = R.string.notifications_daily
    @StringRes val weekdays = R.string.notifications_weekdays
    @StringRes val all = R.string.notifications_all_day
    @StringRes val selected = R.string.notifications_selected_time
    /**
     * snoozedUntil labels the current snooze; the next five are the snooze lengths, ending with a
     * custom one.
     */
    @StringRes val snoozedUntil = R.string.notifications_snoozed_until
    @StringRes val snoozeHalfHour = R.string.notifications_snooze_half_hour
    @StringRes val snoozeOneHour = R.string.notifications_snooze_one_hour
    @StringRes val snoozeTwoHours = R.string.notifications_snooze_two_hours
    @StringRes val snoozeTillTomorrow = R.string.notifications_snooze_till_tomorrow
    @StringRes val snoozeCustom = R.string.notifications_snooze_custom
    /**
     * The banner texts and the actions of the disabled and snoozed banners.
     */
    @StringRes val disabledBanner = R.string.notifications_disabled_banner
    @StringRes val disabledBannerAction = R.string.notifications_disabled_banner_action
    @StringRes val snoozedBannerAction = R.string.notifications_snoozed_banner_action
    @StringRes val resx_Ybp = R.string.resx_Ybp
    @StringRes val resx_d7a = R.string.resx_d7a
}
