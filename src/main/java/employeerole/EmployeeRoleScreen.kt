/*
 * Lets the user pick a role for one employee, identified by a user id, from a list of every role
 * in Role.entriesNoGuest, then submit it through a view model. The id is stored in the
 * controller's bundle so the screen can be rebuilt from it. The id is also the key for a view
 * model that is fetched lazily from the root Koin scope and destroyed after the screen. Toolbar,
 * avatar, name and the submit button's enabled state are bound to view model flows. Tapping a row
 * checks its radio button, which writes selectedRole, and that flow then sets the checked state of
 * every button.
 */
package employeerole

import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.ToastAction
import actions2.UiAction
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.os.bundleOf
import app.employees.R
import app.navigation.BindableScreen
import app.navigation.navigator
import com.belbero.images.view.AvatarImageView
import app.ui.extensions.bindAvatar as bindAvatarImage
import bindings.ViewBinder
import bindings.bindEnabled
import bindings.bindText
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.user.Role
import dev.chrisbanes.insetter.InsetterApplyTypeDsl
import dev.chrisbanes.insetter.InsetterDsl
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import org.koin.core.parameter.parametersOf
import ui.view.populateChildren

class EmployeeRoleScreen(private val userId: Long) : BindableScreen(
    bundleOf("ARG_USER_ID" to userId)
) {
    /**
     * Reads the key the primary constructor writes; if the key is absent, getLong yields 0L.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_USER_ID"))

    // Resolved from the root Koin scope and destroyed together with this screen.
    private val screenModel = lazy(LazyThreadSafetyMode.NONE) {
        val model: EmployeeRoleViewModel = getKoin().scopeRegistry.rootScope
            .get(EmployeeRoleViewModel::class, null) { createScreenKey() }
        // The lazy block runs once, so this listener is registered once and destroys the model
        // only after the controller itself is destroyed.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.destroy()
            }
        })
        model
    }
    private val viewModel get() = screenModel.value

    private fun createScreenKey() = parametersOf(userId)

    override fun createBinding() = bindLayout(R.layout.employee_role_screen) {
        bindView<MaterialToolbar>(R.id.toolbar) { bindToolbar() }
        bindView<AvatarImageView>(R.id.avatar) { bindAvatar() }
        bindView<TextView>(R.id.name) { bindName() }
        bindView<LinearLayout>(R.id.role_list) {
            val inflater = LayoutInflater.from(context)
            // Rows come from inflateRoleItem and bindRoleItem; the role tag set in bindRoleItem is
            // what the selectedRole binding below looks up.
            view.populateChildren(
                data = Role.entriesNoGuest,
                create = { inflateRoleItem(inflater) }
            ) { index, item ->
                bindRoleItem(index, item)
            }

            // Keep the radio buttons in sync with the selected role.
            bind(viewModel.selectedRole.asStateFlow()) { selectedRole ->
                for (role in Role.entriesNoGuest) {
                    // Each button is looked up by its role tag; the safe call skips any role whose
                    // row is missing.
                    view.findViewWithTag<RadioButton>(role)?.isChecked = role == selectedRole
                }
            }
        }
        bindView<View>(R.id.submit) { bindSubmitButton() }
        handleActions(viewModel.events)
    }

    private fun ViewBinder<View>.bindSubmitButton() {
        bindEnabled(viewModel.saveEnabled)
        var lastClickTime = 0L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // Ignore repeated clicks within 300 ms.
            if (lastClickTime + 300L < now) {
                lastClickTime = now
                viewModel.getPushed()
            }
        }
    }

    private fun roleTitleResId(role: Role): Int {
        return when (role) {
            Role.ADMIN -> R.string.label_administrator
            Role.USER -> R.string.label_user
            Role.MULTIGUEST -> R.string.label_multi_guest
            else -> 0
        }
    }

    private fun roleSubtitleResId(role: Role): Int {
        return when (role) {
            Role.ADMIN -> R.string.text_administrator_description
            Role.USER -> R.string.text_user_description
            Role.MULTIGUEST -> R.string.text_multi_guest_description
            else -> 0
        }
    }

    private fun ViewBinder<LinearLayout>.inflateRoleItem(
        inflater: LayoutInflater
    ): View {
        // Passing the list as parent without attaching gives the row LayoutParams for a
        // LinearLayout.
        return inflater.inflate(R.layout.employee_role_item, view, false)
    }

    private fun View.bindRoleItem(
        index: Int,
        item: Role
    ) {
        findViewById<TextView>(R.id.title)!!.setText(roleTitleResId(item))
        findViewById<TextView>(R.id.subtitle)!!.setText(roleSubtitleResId(item))
        findViewById<RadioButton>(R.id.radio)!!.apply {
            // The role enum is the tag, read back by onRoleChecked and by findViewWithTag.
            tag = item
            setOnCheckedChangeListener { buttonView, isChecked ->
                onRoleChecked(buttonView, isChecked)
            }
        }
        // Each row keeps its own throttle timestamp, separate from the submit button's.
        var lastClickTime = 0L
        setOnClickListener { clicked ->
            val now = SystemClock.elapsedRealtime()
            // Ignore repeated clicks within 300 ms.
            if (lastClickTime + 300L < now) {
                lastClickTime = now
                // Checking an unchecked button fires onRoleChecked; an already checked one
                // triggers no change callback.
                clicked.findViewById<RadioButton>(R.id.radio)!!.isChecked = true
            }
        }
    }

    private fun onRoleChecked(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            // Unchecks are ignored, so only the newly selected role is written; the cast relies on
            // the tag set in bindRoleItem.
            viewModel.selectedRole.value = buttonView.tag as Role
        }
    }

    private fun ViewBinder<MaterialToolbar>.bindToolbar() {
        view.applyInsetter {
            applyToolbarInsets(this)
        }

        view.setNavigationOnClickListener { onNavigateUp(it) }
    }

    private fun applyToolbarInsets(insetter: InsetterDsl) {
        insetter.type(
            statusBars = true,
            displayCutout = true
        ) {
            configureInsetsType()
        }
    }

    /**
     * Pads the toolbar by the status bar and display cutout insets so its content stays clear of
     * them.
     */
    private fun InsetterApplyTypeDsl.configureInsetsType() {
        padding()
    }

    private fun onNavigateUp(view: View) {
        navigator.navigateUp()
    }

    private fun ViewBinder<AvatarImageView>.bindAvatar() {
        // Avatar and name are both derived from the same user flow.
        bindAvatarImage(viewModel.user.map { it.thumbCircleAvatarImage() })
    }

    private fun ViewBinder<TextView>.bindName() {
        bindText(viewModel.user.map { it.displayName })
    }

    /**
     * Any other action type is ignored; EmptyAction leaves the screen the same way the toolbar's
     * navigation button does.
     */
    override fun handleAction(action: UiAction) {
        when {
            action is SnackbarAction -> action.show(view)
            action is ToastAction -> action.show2(view)
            action is EmptyAction -> navigator.navigateUp()
        }
    }

    companion object
}
