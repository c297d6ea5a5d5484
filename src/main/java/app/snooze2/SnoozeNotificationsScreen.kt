/*
 * Shows a snooze screen where the user picks a duration from a radio list, or a custom date and
 * time, and then saves. The selected duration, custom date and custom time live in the view model;
 * the views write to these values and redraw from them, so the radio list and the custom fields
 * follow the view model's state. Date and time fields open pickers in tagged coroutines, and
 * onDestroy cancels those jobs by the same tags. Save clicks are debounced and sent to the view
 * model, whose events come back through handleAction.
 */
package app.snooze2

import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.ToastAction
import actions2.UiAction
import app.navigation.BindableScreen
import app.notifications.settings.R
import app.navigation.navigator
import app.phone.formatLocalDate
import app.snooze.SnoozeDuration
import android.app.Activity
import android.os.SystemClock
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import bindings.Binder2
import bindings.ViewBinder
import bindings.bindInputText
import bindings.bindVisibility
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.ui.views.input.InputFieldView
import coroutines.cancelByTag
import coroutines.launchTagged
import datetimepicker.pickDate
import datetimepicker.pickTime
import insets.buildInsets
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asStateFlow
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import ui.view.hideKeyboard
import ui.view.populateChildren
import org.koin.core.component.inject

class SnoozeNotificationsScreen : BindableScreen() {

    private val viewModel by inject<SnoozeNotificationsViewModel>()

    override fun createBinding() = bindLayout(R.layout.snooze_notifications) {
        bindLayout(it)
    }

    /**
     * The tags here must match the ones passed to launchTagged in bindDateField and bindTimeField;
     * otherwise a picker still open when the screen is destroyed would not be cancelled.
     */
    override fun onDestroy() {
        with(mainScope) {
            cancelByTag("pickDate")
            cancelByTag("pickTime")
        }
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is ToastAction -> action.show2(view)
            is SnackbarAction -> action.show(view)
            is EmptyAction -> navigator.pop()
        }
    }

    /**
     * Maps each emitted date to text using formatLocalDate with the binder's context.
     */
    private class DateFormatCollector(
        private val collector: FlowCollector<String>,
        private val binder: ControllerBinder
    ) : FlowCollector<LocalDate> {

        override suspend fun emit(value: LocalDate) {
            collector.emit(
                value.formatLocalDate(binder.context)
            )
        }
    }

    /**
     * Cold wrapper: each collect subscribes to the source again through a new DateFormatCollector,
     * so no state is shared between collectors.
     */
    private class DateFormatFlow(
        private val source: Flow<LocalDate>,
        private val binder: ControllerBinder,
    ) : Flow<String> {

        override suspend fun collect(collector: FlowCollector<String>) =
            source.collect(DateFormatCollector(collector, binder))
    }

    private class TimeFormatCollector(
        private val collector: FlowCollector<String>
    ) : FlowCollector<LocalTime> {

        /**
         * Uses the Joda 24-hour pattern, so 9:05 is shown as "09:05" and 21:30 as "21:30".
         */
        override suspend fun emit(value: LocalTime) =
            collector.emit(
                value.toString("HH:mm")
            )
    }

    private class TimeFormatFlow(
        private val source: Flow<LocalTime>
    ) : Flow<String> {

        override suspend fun collect(collector: FlowCollector<String>) =
            source.collect(TimeFormatCollector(collector))
    }

    // Checks the row's radio button, ignoring clicks that come within [interval] ms of the last accepted one.
    private class DebouncedRadioClickListener(
        private val lastClick: Ref.LongRef,
        private val interval: Long,
        private val alwaysUpdate: Boolean,
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            val elapsedClickTime = SystemClock.elapsedRealtime()
            // The comparison is strict: if the last accepted click was at 1000, a click at 1300 is
            // ignored and one at 1301 is accepted. The first click is compared against the
            // reference's starting value. Rejected clicks do not move the window unless
            // alwaysUpdate is set.
            if ((lastClick.element + interval) < elapsedClickTime) {
                lastClick.element = elapsedClickTime
                // Checking the radio triggers the checked-change listener set in bindOptionRow,
                // and that listener writes the row's duration to the view model.
                v.findViewById<RadioButton>(R.id.radio)!!.isChecked = true
            }
            if (alwaysUpdate) lastClick.element = elapsedClickTime
        }
    }

    // Forwards the click to the view model, ignoring clicks that come within [interval] ms of the last accepted one.
    private class DebouncedRowClickListener(
        private val lastClick: Ref.LongRef,
        private val interval: Long,
        private val alwaysUpdate: Boolean,
        private val binder: Binder2<View>,
        private val screen: SnoozeNotificationsScreen
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            val elapsedClickTime = SystemClock.elapsedRealtime()
            if ((lastClick.element + interval) < elapsedClickTime) {
                lastClick.element = elapsedClickTime
                binder.view
                // Only accepted clicks reach the view model, so a double tap within 300 ms calls
                // snooze() once.
                screen.viewModel.snooze()
            }
            if (alwaysUpdate) lastClick.element = elapsedClickTime
        }
    }

    /**
     * handleActions runs last, so the screen subscribes to view model events only after all views
     * are bound.
     */
    private fun ControllerBinder.bindLayout(view: View) {
        bindToolbar()
        bindView<View>(R.id.content) {
            view.buildInsets {
                addInsets(true, true) {
                    hide()
                }
            }
        }
        bindView<LinearLayout>(R.id.options) {
            bindOptionList(this@bindLayout)
        }
        bindCustomVisibility()
        bindDateField()
        bindTimeField()
        bindSaveButton()
        handleActions(viewModel.events)
    }

    /**
     * Rows are inflated and configured once per SnoozeDuration entry. After that, only their
     * checked state is updated from the view model.
     */
    private fun ViewBinder<LinearLayout>.bindOptionList(binder: ControllerBinder) {
        val inflater = LayoutInflater.from(binder.context)
        view.populateChildren(
            data = SnoozeDuration.entries,
            create = { inflater.inflateOptionRow(view) },
            configure = { _, duration ->
                bindOptionRow(duration)
            }
        )
        // Finds each radio by the duration tag set in bindOptionRow, so exactly the selected entry
        // is checked. Checking it fires the listener, which writes back the same value. A state
        // flow does not re-emit an equal value, so this does not loop.
        bind(viewModel.duration.asStateFlow()) { selected ->
            SnoozeDuration.entries.forEach { duration ->
                val button = view.findViewWithTag<RadioButton>(duration)
                button?.isChecked = duration == selected
            }
        }
    }

    private fun View.bindOptionRow(duration: SnoozeDuration) {
        findViewById<TextView>(R.id.label)!!.setText(duration.titleRes)
        // Every row's divider is hidden.
        findViewById<View>(R.id.divider)!!.visibility = View.GONE
        val button = findViewById<RadioButton>(R.id.radio)!!
        // The tag is read both by the checked-change listener and by the find-by-tag loop in
        // bindOptionList, so it must stay a SnoozeDuration.
        button.tag = duration
        button.setOnCheckedChangeListener { view, isChecked ->
            if (isChecked) {
                viewModel.duration.value = view.tag as SnoozeDuration
            }
        }
        // Each row gets its own LongRef, so debouncing applies per row: quick taps on two
        // different rows are both accepted.
        setOnClickListener(
            DebouncedRadioClickListener(
                lastClick = Ref.LongRef(),
                interval = 300L,
                alwaysUpdate = false
            )
        )
    }

    private fun LayoutInflater.inflateOptionRow(parent: ViewGroup): View {
        return inflate(R.layout.snooze_option_row, parent, false)
    }

    private fun ControllerBinder.bindCustomVisibility() {
        bindView<View>(R.id.customVisibility) {
            // The custom date and time section is shown only while the duration is CUSTOM.
            bindVisibility(viewModel.duration) {
                it == SnoozeDuration.CUSTOM
            }
        }
    }

    private fun ControllerBinder.bindDateField() {
        bindView<InputFieldView>(R.id.dateField) {
            bindInputText(
                flow = DateFormatFlow(viewModel.customDate, this@bindDateField)
            )
            // With TYPE_NULL the field accepts no typed input. Gaining focus opens the picker
            // instead.
            view.editText.inputType = InputType.TYPE_NULL
            view.editText.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    mainScope.launchTagged("pickDate") {
                        // If the view has no context the job ends without picking. A null result,
                        // such as a dismissed picker, leaves the stored date unchanged.
                        val date = pickDate(this@bindView.view.context ?: return@launchTagged)
                        if (date != null) {
                            viewModel.customDate.value = date
                        }
                    }.invokeOnCompletion {
                        view.hideKeyboard()
                    }
                }
            }
        }
    }

    private fun ControllerBinder.bindTimeField() {
        bindView<InputFieldView>(R.id.timeField) {
            bindInputText(
                flow = TimeFormatFlow(viewModel.customTime)
            )
            // Works the same way as the date field, but uses the "pickTime" tag and writes to
            // customTime.
            view.editText.inputType = InputType.TYPE_NULL
            view.editText.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    mainScope.launchTagged("pickTime") {
                        val time = pickTime(this@bindView.view.context ?: return@launchTagged)
                        if (time != null) {
                            viewModel.customTime.value = time
                        }
                    }.invokeOnCompletion {
                        view.hideKeyboard()
                    }
                }
            }
        }
    }

    private fun ControllerBinder.bindSaveButton() {
        bindView<View>(R.id.saveButton) {
            // This listener has its own LongRef, so its 300 ms window is separate from the rows in
            // the option list.
            view.setOnClickListener(
                DebouncedRowClickListener(
                    lastClick = Ref.LongRef(),
                    interval = 300L,
                    alwaysUpdate = false,
                    binder = this,
                    screen = this@SnoozeNotificationsScreen
                )
            )
        }
    }

    private fun ControllerBinder.bindToolbar() {
        bindView<MaterialToolbar>(R.id.toolbar) {
            view.buildInsets {
                addInsets(false, false, true, false, false, true) {
                    hide()
                }
            }
            // Goes back the same way an EmptyAction does, without contacting the view model.
            view.setNavigationOnClickListener {
                navigator.pop()
            }
        }
    }
}
