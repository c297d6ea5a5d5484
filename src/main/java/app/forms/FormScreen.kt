/*
 * Shows a form driven by a view model created for this form id and rendered with Compose.
 * ComposeContent collects the view model's state flows and switches on the current FormAction: a
 * progress indicator while cleared, and for form data an app bar with a submit action above a list
 * with one item per block. Each input item gets its block's stored output and error, and its edits
 * go back through the matching view model update method. File blocks open a content picker through
 * selectFiles, and non-empty picks are passed to the view model. The view model is created on
 * first use and destroyed when this controller's postDestroy fires.
 */
package app.forms

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.contracts.GetMultipleContentsContract
import app.design.R
import app.ui.compose.SimpleAppbar
import app.ui.buttons.textButton
import app.ui.designsystem.PrimaveraCircularProgressIndicator
import app.extensions.android.awaitResult
import app.files.mapToMimeTypes
import app.forms.components.CheckboxBlockItem
import app.forms.components.DateBlockItem
import app.forms.components.DividerBlockItem
import app.forms.components.FilesBlockItem
import app.forms.components.HeaderBlockItem
import app.forms.components.MarkupBlockItem
import app.forms.components.PlainTextBlockItem
import app.forms.components.RadioBlockItem
import app.forms.components.SelectBlockItem
import app.forms.components.TextInputBlockItem
import app.forms.components.TimeBlockItem
import app.navigation.ComposableScreen
import com.bluelinelabs.conductor.Controller
import com.belbero.model.form.FormData
import com.belbero.model.form.findError
import com.belbero.model.form.blocks.CheckboxBlock
import com.belbero.model.form.blocks.DateBlock
import com.belbero.model.form.blocks.DividerBlock
import com.belbero.model.form.blocks.FilesBlock
import com.belbero.model.form.blocks.FormBlock
import com.belbero.model.form.blocks.HeaderBlock
import com.belbero.model.form.blocks.MarkupBlock
import com.belbero.model.form.blocks.PlainTextBlock
import com.belbero.model.form.blocks.RadioBlock
import com.belbero.model.form.blocks.SelectBlock
import com.belbero.model.form.blocks.TextInputBlock
import com.belbero.model.form.blocks.TimeBlock
import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.output.StringArrayBlockOutput
import com.belbero.model.form.output.StringBlockOutput
import com.belbero.model.form.output.DateBlockOutput
import com.belbero.model.form.output.TimeBlockOutput
import com.belbero.model.form.output.AttachArrayBlockOutput
import forms.FormAction
import org.koin.core.parameter.parametersOf
import kotlinx.coroutines.launch

class FormScreen(
    private val formId: String
) : ComposableScreen(Bundle(1).apply { putString("ARG_UUID", formId) }) {

    // Reads the same ARG_UUID key that the primary constructor writes, so a screen rebuilt from
    // its saved arguments gets the same form id; a missing key falls back through orEmpty instead
    // of null.
    constructor(args: Bundle) : this(args.getString("ARG_UUID").orEmpty())

    // LazyThreadSafetyMode.NONE skips synchronization, so first access is expected on one thread;
    // the lifecycle listener below is registered once, at the moment the instance is first
    // created.
    private val viewModel: FormViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // formId is handed to Koin as a parameter, so the resolved view model is tied to this
        // specific form.
        val instance = getKoin().get<FormViewModel> { parametersOf(formId) }
        // The view model lives as long as this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                // Runs after the controller is fully destroyed, so nothing on this screen uses the
                // view model after this call.
                instance.destroy()
            }
        })
        instance
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Passing effectsFlow here also forces the lazy view model to be created once the view
        // exists, before the composable content reads it.
        handleActions(viewModel.effectsFlow)
    }

    @Composable
    override fun ComposeContent() {
        val pushedData by viewModel.formAction.collectAsState()
        val blocks by viewModel.outputsFlow.collectAsState()
        val errors by viewModel.errorsFlow.collectAsState()
        // These two are collected with an explicit initial false, so until their first emission
        // the submit action stays disabled and inputs are treated as not submitting.
        val canSubmit by viewModel.canBeSubmittedFlow.collectAsState(false)
        val submitting by viewModel.submittingFlow.collectAsState(false)

        // AnimatedContent keys on the current action, so switching between the spinner and the
        // form animates instead of swapping instantly.
        AnimatedContent(pushedData) { block ->
            when (block) {
                is FormAction.FormDataAction -> FormContent(
                    block.formData, blocks, errors, canSubmit, submitting
                )

                FormAction.ClearAction -> PrimaveraCircularProgressIndicator()
                FormAction.ConfirmAction -> Text("oops")
            }
        }
    }

    @Composable
    private fun FormContent(
        data: FormData,
        blocks: Map<String, BlockOutput>,
        errors: Map<String, String>,
        canSubmit: Boolean,
        submitting: Boolean
    ) {
        val density = LocalDensity.current
        // Combining navigation bars with the IME makes the bottom padding grow when the keyboard
        // opens, keeping the last fields reachable above it.
        val insets = WindowInsets.navigationBars.union(WindowInsets.ime)

        // Bottom inset of the list plus a fixed margin
        val appBarHeight by remember {
            // getBottom reads inset state inside derivedStateOf, so the value recomputes when the
            // insets change; for example a 96 px inset at density 2 gives 48.dp, plus 16.dp, so
            // 64.dp of bottom padding.
            derivedStateOf { with(density) { insets.getBottom(density).toDp() } + 16.dp }
        }

        Column {
            // Submit is allowed only while the form reports it can be submitted and no submission
            // is in progress, which blocks a second tap during a pending submit.
            val submittable = canSubmit && !submitting

            SimpleAppbar(
                title = data.title,
                icon = R.drawable.ic_arrow_back,
                color = MaterialTheme.colorScheme.surface,
                actions = {
                    textButton(
                        text = data.submitText,
                        enabled = submittable,
                        onClick = viewModel::submit
                    )
                },
                onNavigationClick = ::navigateBack
            )

            // weight(1f) lets the list take all height left under the app bar, so the list scrolls
            // while the app bar stays fixed.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    top = 16.dp,
                    bottom = appBarHeight
                ),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // Item keys come from each block's toString, so every block in data.blocks must
                // produce a distinct string, because LazyColumn rejects duplicate keys.
                items(
                    items = data.blocks,
                    key = FormBlock::toString,
                ) { block ->
                    val startFieldPadding = Modifier.padding(horizontal = 16.dp)

                    // Display-only blocks get just the padding; input blocks look up their output
                    // by block.name and cast it with as?, so a missing or differently typed output
                    // reaches the item as null. Any block type not listed falls to else and
                    // renders nothing.
                    when (block) {
                        is HeaderBlock -> HeaderBlockItem(block, startFieldPadding)
                        is PlainTextBlock -> PlainTextBlockItem(block, startFieldPadding)
                        is MarkupBlock -> MarkupBlockItem(block, startFieldPadding)
                        is DividerBlock -> DividerBlockItem(startFieldPadding)

                        is RadioBlock -> RadioBlockItem(
                            block,
                            blocks[block.name] as? StringBlockOutput,
                            errors.findError(block),
                            submitting,
                            { viewModel.updateStringOutput(block, it.value) }
                        )

                        is CheckboxBlock -> CheckboxBlockItem(
                            block,
                            blocks[block.name] as? StringArrayBlockOutput,
                            errors.findError(block),
                            submitting,
                            { viewModel.updateStringArrayOutput(block, it.value) }
                        )

                        is TextInputBlock -> TextInputBlockItem(
                            block,
                            blocks[block.name] as? StringBlockOutput,
                            errors.findError(block),
                            submitting,
                            { viewModel.updateStringOutput(block, it) },
                            startFieldPadding
                        )

                        is SelectBlock -> SelectBlockItem(
                            block,
                            blocks[block.name] as? StringBlockOutput,
                            errors.findError(block),
                            submitting,
                            { viewModel.updateStringOutput(block, it.value) },
                            startFieldPadding
                        )

                        is DateBlock -> DateBlockItem(
                            block,
                            blocks[block.name] as? DateBlockOutput,
                            errors.findError(block),
                            submitting,
                            { viewModel.updateDateOutput(block, it) },
                            startFieldPadding
                        )

                        is TimeBlock -> TimeBlockItem(
                            block,
                            blocks[block.name] as? TimeBlockOutput,
                            errors.findError(block),
                            submitting,
                            { viewModel.updateTimeOutput(block, it) },
                            startFieldPadding
                        )

                        is FilesBlock -> FilesBlockItem(
                            block,
                            blocks[block.name] as? AttachArrayBlockOutput,
                            errors.findError(block),
                            submitting,
                            { selectFiles(block) },
                            { viewModel.detachFileFromOutput(block, it) }
                        )

                        else -> {}
                    }
                }
            }
        }
    }

    // Does nothing unless the screen is hosted in an AppCompatActivity, since awaitResult is
    // called on that activity; the picker runs inside mainScope.
    private fun selectFiles(block: FilesBlock) {
        (activity as? AppCompatActivity)?.also { activity ->
            mainScope.launch {
                // The block's allowed file types are converted to MIME types to filter what the
                // picker offers.
                val types = mapToMimeTypes(block.fileTypes).toTypedArray()
                val request = GetMultipleContentsContract(true, types)

                // awaitResult suspends until the picker returns; an empty result, such as after
                // cancelling, is ignored so the files already stored for the block stay as they
                // are.
                activity.awaitResult(request, Unit).let { options ->
                    if (options.isNotEmpty()) {
                        viewModel.updateFilesOutput(block, options)
                    }
                }
            }
        }
    }

    private fun navigateBack() {
        // Popping this controller removes the screen from the router, which leads to the
        // postDestroy callback that destroys the view model.
        router.popController(this)
    }

    companion object
}
