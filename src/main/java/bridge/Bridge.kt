/*
 * Handler contract: accepts decides whether a command applies, and handle processes it.
 */
package bridge

interface Bridge {
    fun accepts(command: BridgeCommand): Boolean
    suspend fun handle(command: BridgeCommand)
}
