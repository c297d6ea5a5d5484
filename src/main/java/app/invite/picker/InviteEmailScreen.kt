/*
 * Lets the user build a list of e-mail addresses to invite and then send the invites. The view
 * model comes lazily from a Koin scope that is created on first access. The input is bound two-way
 * to the view model's email, and the add button appends it to invitedEmails once emailValidity is
 * true. Chips mirror invitedEmails. The continue button sends the invites behind a loading dialog,
 * and actions the view model emits are routed to handleAction.
 */
package app.invite.picker

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import app.R
import actions2.ActionMarker
import actions2.DialogAction
import actions2.ToastAction
import actions2.UiAction
import bindings.bindEnabled
import bindings.bindText
import bindings.bindTwoWay
import bindings.bindVisibility
import bindings.launchOnClick
import app.dialogs.LoadingDialog
import ui.view.setCompoundDrawablesRes
import ui.view.showKeyboard
import kotlinx.coroutines.flow.first
import app.invite.InviteEmailsViewModel
import app.navigation.BindableScreen
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.koin.core.qualifier.named

class InviteEmailScreen : BindableScreen() {
	
	// The view model lives in its own Koin scope, which is closed together with this screen
	private val viewModel: InviteEmailsViewModel by lazy(LazyThreadSafetyMode.NONE) {
		val scopeId = InviteEmailsViewModel::class.java.name
		// The listener is registered only by the screen that finds no existing scope, so only that
		// screen closes the scope after it is destroyed.
		if (getKoin().getScopeOrNull(scopeId) == null) {
			addLifecycleListener(object : Controller.LifecycleListener() {
				override fun postDestroy(controller: Controller) {
					getKoin().getScopeOrNull(scopeId)?.close()
				}
			})
		}
		getKoin()
			.getOrCreateScope(scopeId, named(InviteEmailsViewModel::class.java.name))
			.get<InviteEmailsViewModel>(InviteEmailsViewModel::class, null, null)
	}
	
	override fun createBinding() = bindLayout(R.layout.screen_invite_email) { _ ->
		bind<MaterialToolbar>(R.id.toolbar) {
			view.applyInsetter {
				type(false, false, true, false, false, true) {
					margin()
				}
			}
			
			view.setNavigationOnClickListener {
				router.popCurrentController()
			}
		}
		
		val input = bind<EditText>(R.id.input_email) {
			bindTwoWay(viewModel.email, true)
		}
		
		bind<ChipGroup>(R.id.chip_group) {
			val inflater = LayoutInflater.from(this@bindLayout.context)
			
			// Keeps one chip per invited e-mail, in front of the last child of the group
			observe(viewModel.invitedEmails) { emails ->
				val shownEmails = view.children.mapNotNull { it.tag as? String }.toList()
				
				// Shown and wanted e-mails are compared as sets: with chips [a, b] and emails [b,
				// c], chip a is removed and chip c is added. A duplicated address still gets a
				// single chip.
				for(email in shownEmails subtract emails) {
					view.removeViewAt(view.children.indexOfFirst { it.tag == email })
				}
				
				for(email in emails subtract shownEmails) {
					val chip = inflater.inflate(R.layout.item_email_chip, view, false) as Chip
					chip.text = email
					chip.tag = email
					
					// Clicks within 300 ms of the last handled one are ignored
					var lastClickTime = 0L
					chip.setOnClickListener { clicked ->
						val now = SystemClock.elapsedRealtime()
						if(lastClickTime + 300L < now) {
							lastClickTime = now
							// Only the list is updated here; the observer above then removes the
							// chip.
							viewModel.invitedEmails.update { it - (clicked as Chip).tag.toString() }
						}
					}
					
					// Each new chip goes after the chips already shown, so chips keep the order in
					// which addresses were added.
					view.addView(chip, view.childCount - 1)
				}
			}
			
			var lastClickTime = 0L
			// Tapping the group area outside a chip brings up the keyboard for the e-mail input,
			// with the same 300 ms debounce.
			view.setOnClickListener {
				val now = SystemClock.elapsedRealtime()
				if(lastClickTime + 300L < now) {
					lastClickTime = now
					input.view.showKeyboard()
				}
			}
		}
		
		bind<View>(R.id.button_add) {
			// The button only requires non-blank text; the address itself is validated when the
			// button is clicked.
			bindEnabled(viewModel.email.map { !it.isBlank() })
			
			launchOnClick(Dispatchers.Main) {
				// An invalid address is silently ignored. Clearing email afterwards also empties
				// the input through the two-way binding.
				if(viewModel.emailValidity.first()) {
					viewModel.invitedEmails.update { it + viewModel.email.value }
					viewModel.email.value = ""
				}
			}
		}
		
		bind<TextView>(R.id.text_email_helper) {
			bindText(
				combine(viewModel.email, viewModel.emailValidity) { email, valid ->
					if(valid) this@bindLayout.context.getString(R.string.invite_email_helper_valid, email)
					else this@bindLayout.context.getString(R.string.invite_email_helper)
				}
			)
			
			observe(viewModel.emailValidity) { valid ->
				if(valid) {
					view.setCompoundDrawablesRes(end = R.drawable.ic_check_small)
				}
				else {
					view.setCompoundDrawablesRes()
				}
			}
		}
		
		bind<ImageView>(R.id.image_email_state) {
			observe(viewModel.emailValidity) { valid ->
				if(valid) {
					view.setImageResource(R.drawable.ic_send_enabled)
				}
				else {
					view.setImageResource(R.drawable.ic_send_disabled)
				}
			}
		}
		
		bind<View>(R.id.button_continue) {
			view.applyInsetter {
				type(true, true) {
					padding()
				}
			}
			
			// Continue appears only after at least one address has been added.
			bindVisibility(viewModel.invitedEmails.map { it.isNotEmpty() })
			
			launchOnClick(Dispatchers.Main) {
				LoadingDialog.withLoading(this@bindLayout.context) {
					viewModel.sendInvites()
				}
			}
		}
		
		handleActions(viewModel.actions)
	}
	
	override fun handleAction(action: UiAction) {
		// ActionMarker closes the screen. Toast and dialog actions need the view, and a dialog is
		// skipped when the view is null.
		when(action) {
			is ActionMarker -> {
				router.popCurrentController()
			}
			is ToastAction -> {
				action.show2(view)
			}
			is DialogAction -> {
				view?.let { action.show(it.context) }
			}
		}
	}
}
