/*
 * Target variant holding an alias string together with a URL.
 */
package app.richtext

class UrlTarget(
    val alias: String,
    val url: String,
) : Target()
