/*
 * Picks localized video-room setup texts by whether the room is in progress; as stringResource
 * callers they run only during composition.
 */
package calls.setup.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.di6.StringResIds
import com.belbero.model.call.VideoRoom
import com.belbero.model.chat.Chat

@Composable
fun VideoRoom.setupText(chat: Chat?) = chat?.let {
    stringResource(
        when {
            isInProgress && it.personal -> StringResIds.setupTextInProgressPersonal
            isInProgress -> StringResIds.setupTextInProgressGroup
            it.personal -> StringResIds.setupTextIdlePersonal
            else -> StringResIds.setupTextIdleGroup
        },
        it.name
    )
}.orEmpty()

@Composable
fun VideoRoom.setupTitle() = stringResource(
    if (isInProgress) StringResIds.setupTitleInProgress
    else StringResIds.setupTitleIdle
)

@Composable
fun VideoRoom.setupAction() = stringResource(
    if (isInProgress) StringResIds.setupActionInProgress
    else StringResIds.setupActionIdle
)
