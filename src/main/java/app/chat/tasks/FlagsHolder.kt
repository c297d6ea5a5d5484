/*
 * Holds one integer bit set of flags, fixed at construction.
 */
package app.chat.tasks

class FlagsHolder(
    val flags: Int,
)
