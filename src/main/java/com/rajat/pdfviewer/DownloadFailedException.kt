package com.rajat.pdfviewer

import java.io.IOException

/**
 * Thrown when downloading a PDF fails.
 */
internal class DownloadFailedException(message: String, cause: Throwable? = null) :
    IOException(message, cause)
