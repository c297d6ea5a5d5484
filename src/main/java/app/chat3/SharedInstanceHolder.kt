/*
 * Holds one shared ListQuery with limit 1, returned by getInstance.
 */
package app.chat3

private val instance = ListQuery(limit = 1)

fun getInstance(): ListQuery {
    return instance
}
