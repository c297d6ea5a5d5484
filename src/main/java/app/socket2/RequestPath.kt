/*
 * A sealed socket path type. Activity and chat paths carry an entity id; device and user paths
 * carry only a token.
 */
package app.socket2

sealed interface RequestPath {
    fun toPath(): String

    companion object {
        fun activityPath(id: Long, token: String) = ResourcePath("activity", id, token)

        fun chatPath(id: Long, token: String) = ResourcePath("chat", id, token)

        fun devicePath(token: String) = DevicePath("device", token)

        fun userPath(token: String) = DevicePath("user", token)
    }
}
