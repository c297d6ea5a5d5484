/*
 * Draws a small attachment icon that animates, with a fade and scale, between a progress
 * indicator, an error badge, an image thumbnail and a file-category icon. AttachIcon collects the
 * task's data and state, pairs them as the animation target, and maps each pair to a visual kind
 * so the transition runs only when that kind changes. Taps are sent back through onAttachAction as
 * Cancel or Retry, and ErrorContent draws the error badge.
 */
package files.ui

import app.attachments.AttachmentAction
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.images.ColoredIcon
import app.images.composeImage
import app.ui.chips.ProgressIndicator
import app.ui.chips.VectorIcon
import app.ui.modifiers.debouncedClickable
import app.attachment.AttachTask
import app.attachment.DownloadState
import app.attachment.FileCategory
import res.R

private val iconShape = RoundedCornerShape(4.dp)

@Composable
public fun AttachIcon(
  attachTask: AttachTask,
  onAttachAction: (AttachmentAction) -> Unit,
  showLoading: Boolean,
) {
  val sizeModifier = Modifier.clip(RoundedCornerShape(4.dp)).size(24.dp)

  val attachValue by attachTask.data.collectAsState()
  val taskState by attachTask.state.collectAsState()

  // The animated box is 32dp while its content is 24dp. The cancel tap is attached only while the
  // state is Progressing.
  var animationModifier = Modifier.size(32.dp)
  // While a transfer is in progress, tapping the icon cancels it
  if (taskState is DownloadState.Progressing) {
    animationModifier = animationModifier.debouncedClickable {
      onAttachAction(AttachmentAction.Cancel(attachTask))
    }
  }

  AnimatedContent(
    targetState = taskState to attachValue,
    modifier = animationModifier,
    transitionSpec = {
      fadeIn() + scaleIn(initialScale = 0.7f) togetherWith fadeOut()
    },
    contentKey = {
      if (it.first !is DownloadState.WaitingUpload && it.first !is DownloadState.WaitingDownload) {
        if (it.first is DownloadState.Progressing) {
          "progress"
        } else if (it.first is DownloadState.Error) {
          "error"
        } else if (it.second.type is FileCategory.Image) {
          "image"
        } else {
          "icon"
        }
      } else {
        "indef progress"
      }
    },
  ) {
    val state = it.first
    val data = it.second
    // The branch order follows the contentKey order, so each key always draws the same kind of
    // content.
    if (state is DownloadState.WaitingUpload || state is DownloadState.WaitingDownload) {
      // A null progress matches the "indef progress" key. The tap cancels only when showLoading is
      // true.
      ProgressIndicator(null, showLoading, {
        if (showLoading) {
          onAttachAction(AttachmentAction.Cancel(attachTask))
        }
      })
    } else if (state is DownloadState.Progressing) {
      ProgressIndicator(state.progress, showLoading, {
        if (showLoading) {
          onAttachAction(AttachmentAction.Cancel(attachTask))
        }
      })
    } else if (state is DownloadState.Error) {
      // An upload or local error shows the retry icon and any other error shows the error icon,
      // but tapping retries in both cases.
      ErrorContent(
        state.isUpload || state.isLocal,
        { onAttachAction(AttachmentAction.Retry(attachTask)) },
        sizeModifier,
      )
    } else if (data.useDefaultIcon) {
      ColoredIcon(R.drawable.ic_default_file, Color.White, MaterialTheme.colorScheme.onSurfaceVariant, sizeModifier)
    } else if (data.type == FileCategory.Image) {
      composeImage(attachTask.thumbnailImage(), ContentScale.Crop, sizeModifier) {
        ColoredIcon(data.type.iconRes, Color.White, data.type.color, sizeModifier)
      }
    } else {
      ColoredIcon(data.type.iconRes, Color.White, data.type.color, sizeModifier)
    }
  }
}

@Composable
private fun ErrorContent(showIcon: Boolean, onClick: () -> Unit, modifier: Modifier) {
  // The fill size is bounded by the caller's 24dp size modifier, and the background uses the same
  // 4dp shape as the clip.
  Box(
    modifier = modifier
      .debouncedClickable(onClick = onClick)
      .background(MaterialTheme.colorScheme.errorContainer, iconShape)
      .fillMaxSize()
  ) {
    val iconRes = if (showIcon) R.drawable.ic_retry else R.drawable.ic_error
    val tint = MaterialTheme.colorScheme.onErrorContainer
    VectorIcon(
      iconRes,
      modifier = Modifier.size(24.dp).align(Alignment.Center),
      tint = tint,
    )
  }
}
