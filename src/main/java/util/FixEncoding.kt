package util

/**
 * Brings URLEncoder output to RFC 3986: "*" is encoded and "~" is left plain.
 */
fun String.fixEncoding(): String = replace("*", "%2A").replace("%7E", "~")
