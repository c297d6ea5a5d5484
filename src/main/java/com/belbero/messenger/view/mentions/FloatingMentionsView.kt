/*
 * Wraps a Compose mentions popup in a classic Android view so view-based screens can drive it.
 * Callers push a list through showMentions, which sets the Compose visible flag and makes the view
 * VISIBLE. hide or an outside tap only clears that flag. The view itself becomes GONE only when
 * the composable invokes onHidden.
 */
package com.belbero.messenger.view.mentions

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import app.mention.FloatingMentions
import app.message.task.IdentifiedTask
import ui.theme.AppTheme

class FloatingMentionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractComposeView(context, attrs, defStyleAttr) {
    var mentions by mutableStateOf(listOf<IdentifiedTask>())

    private var visible by mutableStateOf(false)
    var isInThreadChat by mutableStateOf(false)

    var onMentionClick: (IdentifiedTask) -> Unit by mutableStateOf({})

    var verticalTranslation by mutableStateOf(0)

    init {
        setClipChildren(false)
    }

    @Composable
    override fun Content() {
        AppTheme {
            FloatingMentions(
                mentions = mentions,
                visible = visible,
                selectable = isInThreadChat,
                bottomOffset = verticalTranslation,
                onMentionClick = onMentionClick,
                onHidden = { setVisibility(GONE) },
                onOutsideClick = { visible = false }
            )
        }
    }

    /**
     * An empty list clears the flag but leaves the view's visibility as it is, so a shown popup is
     * dismissed the same way hide dismisses it.
     */
    fun showMentions(mentions: List<IdentifiedTask>) {
        this.mentions = mentions
        this.visible = mentions.isNotEmpty()

        if (mentions.isNotEmpty()) {
            setVisibility(VISIBLE)
        }
    }

    fun hide() {
        this.visible = false
    }
}
