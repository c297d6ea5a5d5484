package com.belbero.files.external

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.contracts.GetMultipleContentsContract
import app.contracts.TakePictureContract
import app.extensions.android.awaitResult
import app.extensions.android.findAppCompatActivity
import app.extensions.android.requestPermissionIfNeeded
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection
import storage.DrawableIds
import storage.ExportMessages
import logging.Logger

/**
 * A dialog that allows users to pick files from different sources.
 */
object UploadDialog {

  /**
   * Built on first use and then shared by every call, since this is a singleton.
   */
  private val defaultOptions by lazy { createDefaultOptions() }
  private val imageVideoOptions by lazy { createImageVideoOptions() }
  private val cameraOptions by lazy { createCameraOptions() }

  private fun createDefaultOptions(): GetMultipleContentsContract {
    return GetMultipleContentsContract()
  }

  private fun createImageVideoOptions(): GetMultipleContentsContract {
    return GetMultipleContentsContract(
      extraMimeTypes = arrayOf("image/*", "video/*")
    )
  }

  private fun createCameraOptions(): TakePictureContract {
    return TakePictureContract()
  }

  /**
   * Result returned when the user selects files through [selectFiles].
   *
   * @property uris The URIs of the selected files.
   * @property sendAsFile `true` if the user picked via the file browser, `false` if the
   *                      user picked from camera / gallery.
   */
  class UploadResult(
    val uris: List<Uri>,
    val sendAsFile: Boolean
  )

  /**
   * Available sources for picking files.
   */
  enum class PickSource(
    @param:DrawableRes val imageRes: Int,
    @param:StringRes val titleRes: Int
  ) {

    /**
     * Declaration order is the default order in the sheet, because selectFiles defaults to
     * entries.
     */
    CAMERA(
      imageRes = DrawableIds.icCamera,
      titleRes = ExportMessages.uploadCamera
    ),
    GALLERY(
      imageRes = DrawableIds.icGallery,
      titleRes = ExportMessages.uploadGallery
    ),
    FILE(
      imageRes = DrawableIds.icFile,
      titleRes = ExportMessages.uploadFile
    );

    /**
     * Leaves out FILE, so these results always have sendAsFile false.
     */
    companion object {
      /** Default sources: camera + gallery. */
      fun defaultSources(): List<PickSource> = listOf(CAMERA, GALLERY)
    }
  }

  /**
   * Shows a dialog with options to take a photo, choose from gallery, or choose from file browser.
   * Returns a list of URIs for the selected files.
   *
   * @param context The context (must be an Activity for launching activities)
   * @param sources The list of pick sources to show in the dialog options. The order of the list will be preserved.
   *
   * @return Result<UploadResult> with the selected file URIs and an indicator
   *         of whether the files should be sent as generic documents.
   */
  suspend fun selectFiles(
    context: Context,
    sources: List<PickSource> = PickSource.entries,
    allowMultiple: Boolean = true): Result<UploadResult> {
    // Every exception, including the missing-activity and permission cases, is returned as
    // Result.failure rather than thrown.
    return try {
      val activity = context.findAppCompatActivity()
      // The sheet and the result launchers are attached to the activity, so a plain context is
      // rejected.
      if (activity == null) {
        throw IllegalArgumentException("An activity context is required to show the upload dialog")
      }

      // First show the dialog to choose the source.
      // Dismissing the sheet without a choice gives no files, as a cancelled picker does.
      val source = suspendCoroutine<PickSource?> { continuation ->
        var resumed = false
        val callback = {
          if (!resumed) {
            resumed = true
            continuation.resume(null)
          }
        }

        val sheet = BottomSheetActions(
          context = activity,
          onDismiss = callback,
          dividerMode = SheetSection.ACTIONS,
        )

        sheet.setTitle(ExportMessages.uploadTitle)

        // Add actions for each source, using a callback that resumes the coroutine with the selected source
        for (source in sources) {
          val actionCallback = {
            if (!resumed) {
              resumed = true
              continuation.resume(source)
            }
          }

          sheet.addSimpleAction(
            iconRes = source.imageRes,
            titleRes = source.titleRes,
            onClick = actionCallback
          )
        }

        if (!sheet.hasNoActions()) {
          sheet.show()
        }
      }

      // Handle each source according to its requirements and return the selected Uris
      val uploadResult = when (source) {
        null -> UploadResult(uris = emptyList(), sendAsFile = false)
        // Camera permission is requested only after the user picks the camera.
        PickSource.CAMERA -> {
          val permissionGranted = activity.requestPermissionIfNeeded(Manifest.permission.CAMERA)
          if (!permissionGranted) {
            throw CameraPermissionDeniedException()
          } else {
            val uri = activity.awaitResult<Unit, Uri?>(
              contract = cameraOptions,
              value = Unit
            )

            // If the camera returns no picture, the result holds an empty list rather than
            // failing.
            UploadResult(
              uris = listOfNotNull(uri),
              sendAsFile = false
            )
          }
        }

        PickSource.GALLERY -> {
          // The contract instance is shared, so this must be set on every call before launching.
          // Otherwise the previous caller's setting would stay.
          imageVideoOptions.setAllowMultiple(allowMultiple)
          val uris = activity.awaitResult(
            contract = imageVideoOptions,
            value = Unit
          )

          UploadResult(
            uris = uris,
            sendAsFile = false
          )
        }

        PickSource.FILE -> {
          defaultOptions.setAllowMultiple(allowMultiple)
          val uris = activity.awaitResult(
            contract = defaultOptions,
            value = Unit
          )

          // Only the file browser sets sendAsFile.
          UploadResult(
            uris = uris,
            sendAsFile = true
          )
        }
      }

      Result.success(uploadResult)
    } catch (e: Exception) {
      e.printStackTrace()
      Logger.error("", e)
      Result.failure(e)
    }
  }

  class CameraPermissionDeniedException: Exception("Camera permission denied")
}
