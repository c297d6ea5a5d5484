/*
 * Holds a list type, defaulting to "discussion", and a required limit.
 */
package app.chat3

class ListQuery(val type: String = TYPE_DISCUSSION, val limit: Int) {

    private companion object {

        private const val TYPE_DISCUSSION = "discussion"

    }

}
