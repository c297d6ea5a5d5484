// Stand-in for LiveKit's media server (which can't be had here): it issues join tokens for a room,
// a user and a name (the stubs/ server asks for one when it answers a video room's token), and
// keeps which stand-in rooms of this process (stubs/io/livekit/android) joined each room with such
// a token, so that they can tell each other who joined, left or changed a track, and tells the
// stubs/ server who joined and left which room. No media flows.
package stublivekit

import io.livekit.android.room.Room
import java.security.SecureRandom
import java.util.Base64

object LiveKitServer {
    private class Grant(val room: String, val identity: String, val name: String)

    private val random = SecureRandom()
    private val grants = HashMap<String, Grant>()
    private val calls = HashMap<String, MutableList<Room>>()

    /** A join token for [identity], shown as [name], to room [room]. */
    @Synchronized
    fun token(room: String, identity: String, name: String): String {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })
        grants[token] = Grant(room, identity, name)
        return token
    }

    /**
     * Joins [client] to the room of [token], first handing [onGrant] the identity and name the
     * token gives, then tells [joins]; the rooms already there, or null for a token this server did not issue.
     */
    fun join(token: String, client: Room, onGrant: (identity: String, name: String) -> Unit): List<Room>? {
        val (grant, others) = synchronized(this) {
            val grant = grants[token] ?: return null
            onGrant(grant.identity, grant.name)
            val call = calls.getOrPut(grant.room) { mutableListOf() }
            grant to call.toList().also { call += client }
        }
        joins.forEach { it(grant.room, grant.identity) }
        return others
    }

    /** Told of each participant who joins a room (its name, their identity), as a media server reports to its app server. */
    val joins = java.util.concurrent.CopyOnWriteArrayList<(room: String, identity: String) -> Unit>()

    /** The other rooms of [client]'s call. */
    @Synchronized
    fun others(client: Room): List<Room> = calls.values.firstOrNull { client in it }?.filter { it !== client }.orEmpty()

    /** Told of each participant who leaves a room (its name, their identity), as a media server reports to its app server. */
    val leaves = java.util.concurrent.CopyOnWriteArrayList<(room: String, identity: String) -> Unit>()

    /** Takes [client] out of its call, then tells [leaves]; the rooms still there. */
    fun leave(client: Room): List<Room> {
        val (room, others) = synchronized(this) { calls.entries.firstOrNull { client in it.value }?.key to others(client).also { calls.values.forEach { it.remove(client) } } }
        room?.let { name -> leaves.forEach { it(name, client.localParticipant.identity!!.value) } }
        return others
    }
}
