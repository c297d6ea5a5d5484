/*
 * A request path for one entity that exposes entityId; toPath concatenates the path, the id and
 * the token.
 */
package app.socket2

class ResourcePath(private val path: String, val entityId: Long, private val token: String) : RequestPath {

    override fun toPath() = "/$path/$entityId$token"
}
