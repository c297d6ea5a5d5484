package util

import android.content.ContentResolver
import imageloading.ParsedUri

/**
 * True for `file:` URIs.
 */
fun ParsedUri.isFileUri(): Boolean = scheme == ContentResolver.SCHEME_FILE
