/*
 * Turns a Coil ImageSource into an Android ImageDecoder.Source, or returns null when no decoder
 * source can be built from it. A file on the system file system is opened directly. Otherwise the
 * metadata type picks the branch, and each branch is guarded by an API level, animation,
 * descriptor or package check.
 */
package app.imagedecode

import coil3.decode.ImageSource

import android.graphics.ImageDecoder
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import coil3.decode.ByteBufferMetadata
import coil3.decode.ContentMetadata
import coil3.decode.ResourceMetadata
import coil3.request.Options
import okio.FileSystem

fun ImageSource.createImageSource(
    options: Options,
    animated: Boolean,
): ImageDecoder.Source? {
    // Only the system file system maps to a real java.io.File; sources on other Okio file systems
    // fall through to the metadata checks.
    if (fileSystem === FileSystem.SYSTEM) {
        fileOrNull()?.let { path -> return ImageDecoder.createSource(path.toFile()) }
    }

    return when (val memory = metadata) {
        is FilePathData -> ImageDecoder.createSource(options.context.assets, memory.filePath)
        is ByteBufferMetadata -> {
            // Before R, an animated request backed by a non-direct buffer is refused and yields
            // null.
            if (SDK_INT >= Build.VERSION_CODES.R || !animated || memory.byteBuffer.isDirect) {
                ImageDecoder.createSource(memory.byteBuffer)
            } else {
                null
            }
        }
        is ContentMetadata -> {
            if (SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // Seeks the descriptor to its start offset so the decoder reads from the start
                    // of the asset's range; a failing seek throws ErrnoException, which returns
                    // null.
                    memory.assetFileDescriptor.also { descriptor ->
                        Os.lseek(
                            descriptor.fileDescriptor,
                            descriptor.startOffset,
                            OsConstants.SEEK_SET,
                        )
                    }.let { descriptor ->
                        ImageDecoder.createSource { descriptor }
                    }
                } catch (_: ErrnoException) {
                    null
                }
            } else {
                null
            }
        }
        is ResourceMetadata -> {
            // Resources belonging to another package are not resolved through this context and
            // yield null.
            if (memory.packageName == options.context.packageName) {
                ImageDecoder.createSource(options.context.resources, memory.resId)
            } else {
                null
            }
        }
        else -> null
    }
}
