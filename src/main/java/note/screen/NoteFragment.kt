/*
 * Shows one note in an editor screen whose state comes from a NoteViewModel keyed by the note id.
 * createBinding wires the toolbar, editor, content and empty-state views to the view model's
 * flows. Both the back key and the toolbar's navigation button call save before leaving. The id
 * and editable flag are stored in the arguments bundle so the screen can be rebuilt from it.
 */
package note.screen

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import app.navigation.BindableScreen
import app.notes.di.ViewIdRes
import app.notes.di.ViewIds
import bindings.ViewBinder
import bindings.bindSubtitle
import bindings.bindTwoWay
import bindings.bindVisibility
import com.bluelinelabs.conductor.Controller
import android.widget.EditText
import com.google.android.material.appbar.MaterialToolbar
import dev.chrisbanes.insetter.applyInsetter
import org.koin.core.parameter.parametersOf
import ui.view.hideKeyboard

class NoteFragment(
    private val noteId: Long,
    private val isEditable: Boolean,
) : BindableScreen(bundleOf(
    ARG_ID to noteId,
    ARG_IS_EDITABLE to isEditable,
)) {
    /**
     * Created on first access, so the view model and its load start only when binding or back
     * handling first needs them; the listener registered here calls destroy once the controller
     * has been destroyed.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().scopeRegistry.rootScope.get<NoteViewModel> { parametersOf(noteId) }
            .also { viewModel ->
                // The view model lives as long as this controller.
                addLifecycleListener(object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) {
                        viewModel.destroy()
                    }
                })
            }
    }

    /**
     * Rebuilds the screen from the arguments bundle written by the primary constructor, reading
     * the same two keys.
     */
    constructor(bundle: Bundle) : this(
        bundle.getLong(ARG_ID),
        bundle.getBoolean(ARG_IS_EDITABLE),
    )

    override fun createBinding(): BindableScreen.ScreenBinding =
        bindLayout(ViewIdRes.noteLayout) { bindLayout(this@NoteFragment, this, it) }

    /**
     * Saves before the default back handling so leaving by the back key keeps edits; the result of
     * super is returned unchanged.
     */
    override fun handleBack(): Boolean {
        viewModel.save()
        return super.handleBack()
    }

    companion object {
        private const val ARG_ID = "ARG_ID"
        private const val ARG_IS_EDITABLE = "ARG_IS_EDITABLE"

        /**
         * Each bindView call finds one view by id and runs its setup block; emptyState and editor
         * bind the same noteState with opposite tests, so the empty state shows while no note is
         * loaded and the editor shows once one is.
         */
        private fun bindLayout(
            screen: NoteFragment,
            binding: BindableScreen.ControllerBinder,
            view: View,
        ) {
            binding.bindView<MaterialToolbar>(ViewIds.toolbar) { bindToolbar(screen, this) }
            binding.bindView<EditText>(ViewIds.editor) { bindEditor(view, screen, this) }
            binding.bindView<View>(ViewIds.content) { bindContent(this) }
            binding.bindView<View>(ViewIds.emptyState) { bindNoteVisibility(screen, this) }
        }

        private fun bindNoteVisibility(screen: NoteFragment, binding: ViewBinder<View>) {
            binding.bindVisibility(screen.viewModel.noteState) { it == null }
        }

        private fun bindToolbar(screen: NoteFragment, binding: ViewBinder<MaterialToolbar>) {
            binding.view.applyInsetter {
                type(statusBars = true) {
                    padding()
                }
            }

            // Matches handleBack by saving before popping, so leaving through the toolbar's
            // navigation button also keeps edits.
            binding.view.setNavigationOnClickListener {
                screen.viewModel.save()
                screen.router.popCurrentController()
            }

            binding.bindSubtitle(screen.viewModel.subtitle)
        }

        private fun bindEditor(view: View, screen: NoteFragment, binding: ViewBinder<EditText>) {
            // A read-only note still shows its text, but the editor is disabled.
            binding.view.isEnabled = screen.isEditable

            binding.bindVisibility(screen.viewModel.noteState) { it != null }
            binding.bindTwoWay(screen.viewModel.contentState)
            binding.view.hideKeyboard(delayMillis = 500L)
        }

        private fun bindContent(binding: ViewBinder<View>) {
            binding.view.applyInsetter {
                // Padding for the keyboard and navigation bar keeps the editor content above them
                // while typing.
                type(ime = true, navigationBars = true) {
                    padding()
                }
            }
        }
    }
}
