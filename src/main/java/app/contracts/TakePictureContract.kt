/*
 * Starts the camera app with an output file in the app's cache directory and returns that file's
 * Uri when capture succeeds. createIntent stores the Uri in pendingUri, and parseResult reads it
 * back, so one instance must build the intent before parsing its result.
 */
package app.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import java.io.File
import org.joda.time.DateTime

class TakePictureContract: ActivityResultContract<Unit, Uri?>() {
    private var pendingUri: Uri? = null

    private fun createImageFile(context: Context): File {
        // Names the file by second, giving "Cam_<yyyyMMdd-HHmmss>.jpg".
        val timestamp = DateTime.now().toString("yyyyMMdd-HHmmss")
        val imageFileName = "Cam_${timestamp}.jpg"
        return File(context.cacheDir, imageFileName)
    }

    override fun createIntent(context: Context, input: Unit): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            // The authority is the package name plus ".fileprovider", which must match a
            // FileProvider the app registers.
            pendingUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                createImageFile(context)
            )

            putExtra(MediaStore.EXTRA_OUTPUT, pendingUri)
            // These grants let the camera app write the photo to the shared Uri.
            addFlags(
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }

        return intent
    }

    /**
     * The camera writes to the given Uri, so the returned intent's data is not read.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) pendingUri else null
}
