package com.rajat.pdfviewer

import java.io.IOException

/**
 * Thrown when the input is not a valid PDF.
 */
internal class InvalidPdfException(message: String) : IOException(message)
