/*
 * Stores and restores a cached response's metadata as newline-terminated UTF-8 lines: received
 * time, sent time, a TLS flag, a header count, then one "name: value" line per header. One
 * constructor reads that layout from a source and the other takes it from a live Response. write
 * emits the same layout, so its field order must match the reading constructor. Content type and
 * cache control are parsed lazily from the stored headers without synchronization.
 */
package app.cache4

import app.util.HeadersUtil
import kotlin.LazyThreadSafetyMode.NONE
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okio.BufferedSink
import okio.BufferedSource

internal class Entry {
  val varyHeaders: Headers

  val contentType: MediaType? by lazy(NONE) { varyHeaders["Content-Type"]?.toMediaTypeOrNull() }
  val cacheControl: CacheControl by lazy(NONE) { CacheControl.parse(varyHeaders) }

  val receivedResponseMillis: Long

  val sentRequestMillis: Long

  val tls: Boolean

  constructor(source: BufferedSource) {
    receivedResponseMillis = source.readUtf8LineStrict().toLong()
    sentRequestMillis = source.readUtf8LineStrict().toLong()

    // Any positive number reads as TLS, while write only ever emits 1 or 0.
    tls = source.readUtf8LineStrict().toInt() > 0

    // The count tells how many following lines belong to the headers, so it must equal the lines
    // write produces.
    val varyRequestHeaderLineCount = source.readUtf8LineStrict().toInt()
    varyHeaders = with(Headers.Builder()) {
      for (i in 0 until varyRequestHeaderLineCount) {
        val line = source.readUtf8LineStrict()
        HeadersUtil.addHeaderLine(this, line)
      }
      build()
    }
  }

  constructor(response: Response) {
    receivedResponseMillis = response.receivedResponseAtMillis
    sentRequestMillis = response.sentRequestAtMillis
    // A response counts as TLS exactly when it carries a handshake.
    tls = response.handshake != null
    varyHeaders = response.headers
  }

  fun write(sink: BufferedSink) {
    sink
      .writeDecimalLong(receivedResponseMillis)
      .writeByte(0x0A)
    sink
      .writeDecimalLong(sentRequestMillis)
      .writeByte(0x0A)
    sink
      .writeDecimalLong(if (tls) 1 else 0)
      .writeByte(0x0A)
    sink
      .writeDecimalLong(varyHeaders.size.toLong())
      .writeByte(0x0A)
    for (i in 0 until varyHeaders.size) {
      sink
        .writeUtf8(varyHeaders.name(i))
        .writeUtf8(": ")
        .writeUtf8(varyHeaders.value(i))
        .writeByte(0x0A)
    }
  }
}
