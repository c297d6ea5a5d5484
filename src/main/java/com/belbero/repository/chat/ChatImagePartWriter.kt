/*
 * Adds a file to a multipart form as the part named image; as a (FormBuilder) -> Unit it can be
 * passed as a form-building block, with invoke delegating to addImagePart.
 */
package com.belbero.repository.chat

import android.webkit.MimeTypeMap
import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import java.io.File

class ChatImagePartWriter(
    private val file: File
) : (FormBuilder) -> Unit {

    override fun invoke(form: FormBuilder) {
        addImagePart(form = form)
    }

    fun addImagePart(form: FormBuilder) {
        val bytes = file.readBytes()
        val mimeType = file.extension.let {
            // Unknown extensions, or none, get application/octet-stream; jpg, for example, maps to
            // image/jpeg.
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        } ?: "application/octet-stream"

        val headers = HeadersBuilder().apply {
            append(HttpHeaders.ContentType, mimeType)
            append(
                HttpHeaders.ContentDisposition,
                "filename=\"${file.name}\""
            )
        }

        form.append(
            key = "image",
            value = bytes,
            headers = headers.build()
        )
    }
}
