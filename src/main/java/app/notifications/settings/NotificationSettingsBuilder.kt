/*
 * Builds the ordered list of rows for the notification settings screen from a Settings snapshot
 * and the notification permission flag. buildItems appends rows in a fixed order: at most one
 * banner, then the messages, threads, reactions/tasks/video calls, system and schedule sections,
 * each opened by a header. Some sections end with a row that appears only under a condition, so
 * after those sections the code resets the last row's decorations to a bottom shadow. That way the
 * section closes with a shadow whichever row ends it. The private Schedule helpers format the
 * start and end times as 24-hour HH:mm text.
 */
package app.notifications.settings

import android.content.Context
import co.quateto.items.common.HeaderItem
import co.quateto.items.common.SwitchItem
import co.quateto.items.common.TextButtonItem
import co.quateto.items.common.TwoLineTextButtonItem
import com.belbero.notification.settings.model.Settings
import com.belbero.notification.settings.model.schedule.Schedule
import com.belbero.notification.settings.model.state.StateOption
import com.belbero.notification.settings.screen.DisabledNotificationsBannerItem
import com.belbero.notification.settings.screen.SnoozedNotificationsBannerItem
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import org.joda.time.LocalTime

class NotificationSettingsBuilder {

    /**
     * Each call builds a new mutable list, and hasNotificationPermission defaults to false, so
     * callers that omit it always get the disabled-notifications banner.
     */
    fun buildItems(
        context: Context,
        settings: Settings,
        hasNotificationPermission: Boolean = false,
    ): List<DecoratedItem<*>> {
        val settingsList = mutableListOf<DecoratedItem<*>>()

        // The missing-permission banner wins over the snooze banner: with no permission, a snoozed
        // state shows no snooze banner.
        if (!hasNotificationPermission) {
            settingsList.add(
                DisabledNotificationsBannerItem(context)
            )
        } else if (settings.snooze != null) {
            settingsList.add(
                SnoozedNotificationsBannerItem(
                    context, settings.snooze
                )
            )
        }

        // The divider depends only on snooze, not on which banner, if any, was added above.
        settingsList += HeaderItem(NotificationStrings.messagesHeader,
            decorations = Decorations(divider = settings.snooze != null)
        )

        // The switch is on for every chats state except OFF, so any non-OFF option counts as
        // enabled.
        settingsList += SwitchItem(
            SettingsSection.MESSAGES,
            NotificationStrings.messagesTitle,
            settings.state.chats != StateOption.OFF,
            Decorations(divider = true, dividerLeftOffsetDp = 16f)
        )

        // The options row exists only when chats is not OFF, so the messages section ends either
        // on the switch or on this row.
        if (settings.state.chats != StateOption.OFF) {
            settingsList += TwoLineTextButtonItem(
                SettingsSection.MESSAGES_OPTIONS,
                NotificationStrings.messagesOptionsTitle,
                settings.state.chats.forMessages(context)
            )
        }

        (settingsList.lastOrNull() as? Decorated)?.apply {
            // Whichever of those two rows came last loses its inset divider and gets a bottom
            // shadow with an 8dp offset; a last item that is not Decorated is left unchanged.
            this.decorations.apply {
                decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 8f)
            }
        }

        settingsList += HeaderItem(NotificationStrings.threadsHeader, decorations = Decorations(divider = true))

        settingsList += SwitchItem(
            SettingsSection.THREADS,
            NotificationStrings.threadsTitle,
            settings.state.threads != StateOption.OFF,
            Decorations(divider = true, dividerLeftOffsetDp = 16f)
        )

        // Same rule as messages: threads options appear only when the threads state is not OFF.
        if (settings.state.threads != StateOption.OFF) {
            settingsList += TwoLineTextButtonItem(
                SettingsSection.THREADS_OPTIONS,
                NotificationStrings.threadsOptionsTitle,
                settings.state.threads.forThreads(context)
            )
        }
        (settingsList.lastOrNull() as? Decorated)?.apply {
            // Closes the threads section on its actual last row, either the switch or the options
            // row.
            this.decorations.apply {
                decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 8f)
            }
        }

        settingsList += HeaderItem(NotificationStrings.reactionsHeader, decorations = Decorations(divider = true))

        settingsList += SwitchItem(
            SettingsSection.REACTIONS,
            NotificationStrings.reactionsTitle,
            settings.state.reactions != StateOption.OFF,
            Decorations(divider = true, dividerLeftOffsetDp = 16f)
        )

        settingsList += SwitchItem(
            SettingsSection.TASKS,
            NotificationStrings.tasksTitle,
            settings.state.tasks != StateOption.OFF,
            Decorations(divider = true, dividerLeftOffsetDp = 16f)
        )

        // Video calls is always the last row of its section, so it gets its bottom shadow directly
        // with no fix-up afterwards.
        settingsList += SwitchItem(
            SettingsSection.VIDEOCALLS,
            NotificationStrings.videoCallsTitle,
            settings.state.videoCalls != StateOption.OFF,
            Decorations(bottomShadow = true, bottomOffsetsDp = 8f)
        )

        settingsList += HeaderItem(NotificationStrings.systemHeader, decorations = Decorations(divider = true))

        settingsList += TextButtonItem(
            SettingsSection.SYSTEM,
            null,
            NotificationStrings.systemTitle,
            decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 8f)
        )

        settingsList += HeaderItem(NotificationStrings.scheduleHeader, decorations = Decorations(divider = true))

        settingsList += TwoLineTextButtonItem(
            SettingsSection.DAYS,
            NotificationStrings.daysTitle,
            settings.schedule.days.days(context),
            Decorations(divider = true, dividerLeftOffsetDp = 16f)
        )

        settingsList += TwoLineTextButtonItem(
            SettingsSection.TIME,
            NotificationStrings.timeTitle,
            settings.schedule.mode.time(context),
            Decorations(divider = true, dividerLeftOffsetDp = 16f)
        )

        // The start and end rows need both times; if either is null, the section ends on the
        // time-mode row.
        if (settings.schedule.timeStart != null && settings.schedule.timeEnd != null) {
            settingsList += TwoLineTextButtonItem(
                SettingsSection.START,
                NotificationStrings.startTitle,
                settings.schedule.formatStartTime(),
                Decorations(divider = true, dividerLeftOffsetDp = 16f)
            )
            // The end row already carries the shadow, because it is always last when present.
            settingsList += TwoLineTextButtonItem(
                SettingsSection.END,
                NotificationStrings.endTitle,
                settings.schedule.formatEndLabel(context),
                Decorations(bottomShadow = true, bottomOffsetsDp = 8f)
            )
        }

        (settingsList.lastOrNull() as? Decorated)?.apply {
            // Only changes anything when the start/end rows were skipped: the TIME row then swaps
            // its divider for the closing shadow.
            this.decorations.apply {
                decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 8f)
            }
        }

        return settingsList
    }

    /**
     * The empty-string branch is not reached from buildItems, which checks both times first.
     */
    private fun Schedule.formatStartTime(): String {
        if (timeStart == null) return ""

        return timeStart.toString("HH:mm")
    }

    /**
     * Returns an empty string if either time is missing.
     */
    private fun Schedule.formatEndLabel(context: Context): String {
        if (timeStart == null || timeEnd == null) return ""

        val endTimeLabel = formatTime(timeEnd)

        // When start is not before end (for example 22:00 to 07:00, or equal times), the end label
        // is wrapped in the endTimeFormat resource; otherwise it is the bare time.
        return if (timeStart.isBefore(timeEnd))
            endTimeLabel
        else context.getString(NotificationStrings.endTimeFormat, endTimeLabel)
    }

    /**
     * Uses a 24-hour, zero-padded pattern, so 7:05 becomes "07:05".
     */
    private fun formatTime(time: LocalTime): String {
        return time.toString("HH:mm")
    }
}
