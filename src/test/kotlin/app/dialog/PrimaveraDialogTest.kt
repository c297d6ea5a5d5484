/*
 * Renders PrimaveraDialog in a ComponentActivity through Compose, with its visibility held in a
 * mutableStateOf that the test changes. While Hidden, no dialog is shown. After Expanded, the test
 * finds the Compose root inside the latest Robolectric dialog, whose merged semantics must hold
 * the title, the body and both button labels. The Send button's click action is then invoked
 * directly. Its onClick records the choice and hides the dialog.
 */
package app.dialog

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.ui.buttons.textButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrimaveraDialogTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search for the first view that implements RootForTest. It gives null when the
     * tree has none.
     */
    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Joins a node's text entries with ", ", and gives null for nodes without Text.
     */
    private fun SemanticsNode.text() =
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    @Test
    fun expandedDialogShowsTitleAndBodyAndReportsTheTappedButton() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Since this is Compose state, assigning it from the test recomposes the dialog on the
        // next idle.
        var visibility by mutableStateOf<DialogVisibility>(DialogVisibility.Hidden)
        var chosen: String? = null
        activity.setContent {
            PrimaveraDialog(
                visibility = visibility,
                dismiss = { chosen = "dismissed" },
                titleRes = android.R.string.ok,
                buttons = {
                    textButton(text = "Cancel", onClick = { chosen = "cancel" })
                    textButton(text = "Send", onClick = { chosen = "send"; visibility = DialogVisibility.Hidden })
                },
                content = { Text("Send the draft?") },
            )
        }
        idle()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        visibility = DialogVisibility.Expanded
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val nodes = composeRoot(dialog.window!!.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        val texts = nodes.mapNotNull { it.text() }
        assertTrue(texts.toString(), texts.containsAll(listOf("OK", "Send the draft?", "Cancel", "Send")))

        // The buttons ignore taps within 300 ms of the last one; the emulated clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Of the nodes showing "Send", only one with a click action is used. Invoking its action
        // skips touch dispatch, so the time-based tap filter is the only gate.
        nodes.first { it.text() == "Send" && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        assertEquals("send", chosen)
        // The dialog closes because onClick set visibility to Hidden and the idle above recomposed
        // it.
        assertFalse(dialog.isShowing)
    }
}
