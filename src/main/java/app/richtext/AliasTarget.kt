/*
 * Target variant carrying only an alias string, without a URL.
 */
package app.richtext

class AliasTarget(val alias: String) : Target()
