/*
 * Builds a bottom-sheet dialog whose content is a single Compose view that draws an ordered list
 * of entries. Callers queue plain actions, custom composables and sections through the builder
 * methods, and the composition set up in init reads that list when it draws. Dividers go either
 * between plain actions or between sections, depending on dividerMode. Each action item is handed
 * dismiss() as its onDismiss.
 */
package ui.bottomsheet

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.android.material.bottomsheet.BottomSheetDialog
import ui.bottomsheet.actions.ActionItem
import ui.bottomsheet.actions.ActionSheetItem
import ui.bottomsheet.actions.ActionsTitle
import ui.bottomsheet.actions.SheetSection
import ui.bottomsheet.actions.setupBottomSheetWindow
import ui.bottomsheet.actions.setupComposeView
import ui.theme.AppTheme
import ui.bottomsheet.R

@OptIn(ExperimentalFoundationApi::class)
open class BottomSheetActions(
    context: Context,
    onDismiss: () -> Unit = {},
    private val dividerMode: SheetSection = SheetSection.ACTIONS,
    private val useM3Style: Boolean = false,
) : BottomSheetDialog(context, R.style.BottomSheetDialogTheme) {

    // Compose does not observe this plain list, so entries should be added before the dialog is
    // shown; changes after the first composition do not by themselves redraw the sheet.
    private val actions = mutableListOf<ActionSheetItem>()

    init {
        dismissWithAnimation = true
        setupBottomSheetWindow()
        // The sheet has no collapsed stop, so a downward drag takes it straight toward hidden.
        behavior.setSkipCollapsed(true)
        // A friction this low lets even a short, slow drag hide the sheet.
        behavior.setHideFriction(0.01f)
        window?.decorView?.fitsSystemWindows = false
        // Integer division runs first, so the peek is three quarters of the screen height rounded
        // down: for 2402 px, 2402 / 4 = 600 and 600 * 3 = 1800.
        behavior.setPeekHeight((context.resources.displayMetrics.heightPixels / 4) * 3)
        // This listener fires on every dismissal, whether from tapping an action, swiping the
        // sheet away or pressing back.
        setOnDismissListener { onDismiss() }

        val composeView = ComposeView(context)
        composeView.setupComposeView(lifecycle)
        composeView.fitsSystemWindows = false

        composeView.setContent {
            AppTheme {
                // Providing null switches off the overscroll effect for everything inside the
                // sheet.
                CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
                    // This connection passes the Column's scrolling to the sheet behaviour, so a
                    // drag that reaches the top of the list can move the sheet itself.
                    val nestedScrollConnection = rememberNestedScrollInteropConnection()
                    Box(
                        modifier = Modifier.background(
                            MaterialTheme.colorScheme.surface,
                            if (useM3Style) RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp) else RectangleShape,
                        )
                    ) {
                        val scrollState = rememberScrollState()
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .nestedScroll(nestedScrollConnection)
                                .windowInsetsPadding(WindowInsets.navigationBars)
                                .verticalScroll(scrollState)
                        ) {
                            // The index is compared with lastIndex so that no divider follows the
                            // final entry.
                            actions.forEachIndexed { index, action ->
                                when (action) {
                                    is ActionSheetItem.ActionItem -> {
                                        ActionItem(
                                            action,
                                            useM3Style,
                                            onDismiss = { dismiss() },
                                        )
                                        // In ACTIONS mode, three plain actions get dividers after
                                        // the first and second only, inset 56 dp from the start;
                                        // in SECTIONS mode, plain actions get no dividers.
                                        if (dividerMode == SheetSection.ACTIONS && index != actions.lastIndex) {
                                            HorizontalDivider(
                                                modifier = Modifier.padding(start = 56.dp),
                                                color = MaterialTheme.colorScheme.outlineVariant,
                                            )
                                        }
                                    }

                                    is ActionSheetItem.CustomItem -> action.block(this)

                                    is ActionSheetItem.ActionSheetBuilder -> {
                                        // A section counts as one entry in actions, so its items
                                        // are drawn back to back with no dividers between them.
                                        action.items.forEach { item ->
                                            ActionItem(
                                                item,
                                                useM3Style,
                                                onDismiss = { dismiss() },
                                            )
                                        }
                                        // For sections [A with 2 items, B empty, C with 1 item],
                                        // only A is followed by a divider: B is empty and C is
                                        // last.
                                        if (dividerMode == SheetSection.SECTIONS &&
                                            index != actions.lastIndex &&
                                            action.items.isNotEmpty()
                                        ) {
                                            HorizontalDivider(
                                                modifier = Modifier.padding(start = 56.dp, top = 8.dp, bottom = 8.dp),
                                                color = MaterialTheme.colorScheme.outlineVariant,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        setContentView(composeView)
    }

    // Entries are appended in call order, which is also their display order.
    fun action(iconRes: Int, titleRes: Int, textRes: Int = 0, onClick: () -> Unit) {
        actions.add(ActionSheetItem.ActionItem(iconRes, titleRes, textRes, onClick = onClick))
    }

    fun addSimpleAction(iconRes: Int, titleRes: Int, onClick: () -> Unit) {
        action(iconRes, titleRes, onClick = onClick)
    }

    fun addActionWithSubtitle(iconRes: Int, title: Int, subtitle: Int, onClick: () -> Unit) {
        action(iconRes, title, subtitle, onClick = onClick)
    }

    fun customAction(block: @Composable ColumnScope.() -> Unit) {
        actions.add(ActionSheetItem.CustomItem(block))
    }

    // Titles and custom items count as entries too, so a sheet holding only a title is not empty.
    fun hasNoActions() = actions.isEmpty()

    fun addSection(block: ActionSheetItem.ActionSheetBuilder.() -> Unit) {
        // The block runs at once on a new builder, so the section's items are fixed here.
        actions.add(ActionSheetItem.ActionSheetBuilder().apply(block))
    }

    fun title(stringRes: Int) {
        // A title is just a custom entry placed where it was added, so call this first to show it
        // at the top.
        customAction {
            ActionsTitle(stringResource(stringRes), useM3Style)
        }
    }

    fun title(string: String) {
        customAction {
            ActionsTitle(string, useM3Style)
        }
    }
}
