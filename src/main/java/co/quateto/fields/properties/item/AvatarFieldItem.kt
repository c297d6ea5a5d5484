/*
 * Shows a list row with an avatar that the user can replace by taking a camera photo or picking a
 * gallery image, or can remove. Each pick goes through the selection channel and comes out of
 * valueFlow as a Uri, or null for removal. The Holder renders the avatarImage and status state
 * flows. Those flows are read here but never changed by the pick itself.
 */
package co.quateto.fields.properties.item

import datapoint.ResultStatus
import resources.R
import fields.ValidatedItem
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import app.attachments.PermissionDialog
import app.extensions.android.awaitResult
import app.extensions.android.findAppCompatActivity
import app.extensions.android.requestPermissionIfNeeded
import app.ui.extensions.bindAvatar
import bindings.bindEnabled
import bindings.bindVisibility
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.widget.ContentLoadingProgressBar
import com.belbero.images.view.AvatarImageView
import com.belbero.model.images.Image
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class AvatarFieldItem(
	val enabled: Flow<Boolean>,
	initialImage: Image
) : DecoratedItem<AvatarFieldItem.Holder>(), ValidatedItem<Uri?> {

    /**
     * Created on first use and then kept for the item's lifetime. Every camera launch for this
     * item therefore passes the same contract instance, and so the same registry key string.
     */
    private val dialogKey by lazy(LazyThreadSafetyMode.NONE) { AvatarDialogKey() }

    // Contract instance with a unique string form, used as the activity result registry key
    class AvatarDialogKey internal constructor(): ActivityResultContracts.TakePicture() {

        /**
         * A random value per instance keeps the keys of two avatar rows on one screen from
         * colliding in the activity result registry.
         */
        private val uuid = java.util.UUID.randomUUID()

        override fun toString(): String = super.toString() + "[" + uuid + "]"
    }

    private val stateKey by lazy(LazyThreadSafetyMode.NONE) { AvatarStateKey() }

    // Contract instance with a unique string form, used as the activity result registry key
    class AvatarStateKey internal constructor(): ActivityResultContracts.GetContent() {

        private val uuid = java.util.UUID.randomUUID()

        override fun toString(): String = super.toString() + "[" + uuid + "]"
    }

    val avatarImage = MutableStateFlow(initialImage)

    val status = MutableStateFlow(ResultStatus.SUCCESS)

    /**
     * A rendezvous channel, so each send suspends until the valueFlow collector takes the value.
     */
    private val selection = Channel<Uri?>()

    class Holder(itemView: View): CoroutineViewHolder<AvatarFieldItem>(itemView) {
        private val avatarView: AvatarImageView = itemView.findViewById<AvatarImageView>(R.id.avatar)!!

        private val changeAvatar: ImageView = itemView.findViewById<ImageView>(R.id.change_avatar)!!

        private val progress: ContentLoadingProgressBar = itemView.findViewById<ContentLoadingProgressBar>(R.id.progress)!!

        // Creates an empty .jpg temp file in the app's external pictures directory and exposes it
        // through the FileProvider authority "<package>.fileprovider". The camera writes the photo
        // into that Uri. Any exception on the way makes the result null.
        private fun createImageUri(context: Context): Uri? {
            return runCatching {
                val imageFileName = UUID.randomUUID().toString()
                val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

                val image = File.createTempFile(imageFileName, ".jpg", storageDir)

                FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image)
            }.getOrNull()
        }

        // The target file is created before the permission check, so a denial still leaves an
        // empty file behind. A denial shows the permission dialog and ends the launch. The Uri is
        // sent only when awaitResult returns true, and runCatching swallows any failure along the
        // way.
        private fun openCamera(item: AvatarFieldItem, activity: AppCompatActivity) = scope.launch {
            runCatching {
                val imageUri = createImageUri(activity) ?: return@launch

                if (!activity.requestPermissionIfNeeded("android.permission.CAMERA")) {
                    PermissionDialog.show(activity)
                    return@launch
                }

                if (activity.awaitResult(item.dialogKey, imageUri)) {
                    item.updates().send(imageUri)
                }
            }
        }

        // Registers a one-off launcher under stateKey's string and waits for the picked Uri.
        // Cancelling the picker gives null, which is not sent, so the current avatar stays.
        private fun openGallery(item: AvatarFieldItem, activity: AppCompatActivity) = scope.launch {
            val result = CompletableDeferred<Uri?>()

            val launcher = activity.activityResultRegistry
                .register(item.stateKey.toString(), item.stateKey) {
                    result.complete(it)
                }
            launcher.launch("image/*")

            try {
                result.await()?.let { uri -> item.updates().send(uri) }
            } finally {
                launcher.unregister()
            }
        }

        private fun showChooseDialog(
            context: Context,
            item: AvatarFieldItem
        ) {
            BottomSheetActions(context, {}, SheetSection.ACTIONS, false).apply {
                title(R.string.avatar_dialog_title)
                addSimpleAction(R.drawable.ic_camera, R.string.avatar_take_photo) {
                    context.findAppCompatActivity()?.let {
                        openCamera(item, it)
                    }
                }
                addSimpleAction(R.drawable.ic_gallery, R.string.avatar_choose_from_gallery) {
                    context.findAppCompatActivity()?.let {
                        openGallery(item, it)
                    }
                }

                // Removal is offered only when the current image has a Uri.
                if (item.avatarImage.value.uri != null) {
                    addSimpleAction(R.drawable.ic_delete, R.string.avatar_remove) {
                        scope.launch {
                            item.updates().send(null)
                        }
                    }
                }

                // The sheet opens only if at least one action was added.
                if (!hasNoActions()) show()
            }
        }

        override fun bindFlows(item: AvatarFieldItem) {
            // A LOADING value is emitted only if no new status arrives within 300 ms, while other
            // values pass at once. For example, LOADING at 0 ms followed by SUCCESS at 200 ms
            // never shows the spinner or disables the button.
            val pState = item.status.debounce { if (it == ResultStatus.LOADING) 300L else 0L }

            bindView(avatarView) {
                bindAvatar(item.avatarImage)
            }

            bindView(progress) {
                bindVisibility(pState) {
                    it == ResultStatus.LOADING
                }
            }

            bindView(changeAvatar) {
                // The change button is enabled only while the outer enabled flow is true and the
                // debounced status is not LOADING.
                bindEnabled(combine(item.enabled, pState) { a, b -> a && b != ResultStatus.LOADING })
            }
        }

        override fun bind(item: AvatarFieldItem, payloads: List<Any>) {
            // Clicks within 300 ms of the last handled one are ignored
            var lastClick = 0L
            // lastClick is local to each bind call, so rebinding resets it. With clicks at 1000 ms
            // and 1200 ms, the second is dropped because 1300 is not less than 1200.
            changeAvatar.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                if (lastClick + 300L < now) {
                    lastClick = now
                    showChooseDialog(it.context, item)
                }
            }
        }
    }

    override val layoutRes = R.layout.item_avatar_field

    override val type: Int = R.id.avatar_field_item

    override fun createViewHolder(itemView: View) = Holder(itemView)

    /**
     * Returns the channel itself; the holder's pick paths send into it, and valueFlow reads from
     * it.
     */
    fun updates() = selection

    /** The picked images (null: remove the avatar), one per pick. */
    override val valueFlow = selection.receiveAsFlow()

    /** Avatar upload errors are shown by the screen, not on the row. */
    override fun showError(message: String) = Unit
}
