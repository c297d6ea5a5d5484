/*
 * Holds a mutable video room state, null until a room is set.
 */
package app.message.task

import com.belbero.model.call.VideoRoom
import kotlinx.coroutines.flow.MutableStateFlow

public class VideoRoomTask(
    public val videoRoom: MutableStateFlow<VideoRoom?> = MutableStateFlow(null)
)
