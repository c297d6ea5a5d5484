/*
 * Members screen for one tag, identified by tagId, whose title and subtitle come from the tag
 * emitted by a lazily created data source. The tag id is stored in the bundle under "tagId" so the
 * screen can be rebuilt from it. The data source is created on first access through viewModel and
 * is destroyed when the screen's postDestroy fires.
 */
package app.members

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.core.os.bundleOf
import app.compose.utils.collectAsNullableState
import com.bluelinelabs.conductor.Controller
import app.members.ui.MembersPlurals
import app.members.ui.MembersScreen
import app.members.ui.MembersStrings

class GroupGarsaTorScreen(val tagId: Long) : MembersScreen(bundleOf("tagId" to tagId)) {

    /**
     * Rebuilds the screen from saved state; the key must match the one written by the primary
     * constructor.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("tagId"))

    override val viewModel: GroupGarsaTorDataSource
        get() = controller

    override val searchEnabled: Boolean
        get() = topBarVisible

    @Composable
    override fun title(): String? {
        // Returns no title until the source emits a tag.
        val tag = viewModel.garsaTorSource.collectAsNullableState().value ?: return null

        return stringResource(
            MembersStrings.groupTagTitle,
            tag.name.trim()
        )
    }

    @Composable
    override fun subtitle(): String? {
        // A count of zero or an absent tag yields no subtitle; for 3 the plural resource is picked
        // and formatted with 3.
        val count = viewModel.garsaTorSource
            .collectAsNullableState()
            .value
            ?.relationsCount
            ?.takeIf { it > 0 }

        return count?.let {
            pluralStringResource(
                MembersPlurals.groupMembers,
                it,
                it
            )
        }
    }

    private var topBarVisible = false

    /**
     * Created on first use, so the lifecycle listener is registered only once.
     */
    private val controller: GroupGarsaTorDataSource by lazy {
        GroupGarsaTorDataSource(tagId).apply {
            // the data source lives as long as this screen
            this@GroupGarsaTorScreen.addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    destroy()
                }
            })
        }
    }
}
