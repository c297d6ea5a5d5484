package request.dsl

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.utils.io.InternalAPI

/**
 * block runs with the form builder as receiver; the body is set before its type is cleared.
 */
@OptIn(InternalAPI::class)
fun HttpRequestBuilder.configure(block: FormBuilder.() -> Unit) {

    setBody(MultiPartFormDataContent(formData(block)))
    bodyType = null
}
