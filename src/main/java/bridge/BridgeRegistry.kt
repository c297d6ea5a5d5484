/*
 * Bridges stay in registration order, so find returns the earliest accepting one, and a bridge
 * registered twice is returned twice by findAll.
 */
package bridge

class BridgeRegistry {
    private val bridges = mutableListOf<Bridge>()

    fun register(bridge: Bridge) {
        bridges.add(bridge)
    }

    fun find(command: BridgeCommand): Bridge? {
        return bridges.firstOrNull { it.accepts(command) }
    }

    fun findAll(command: BridgeCommand): List<Bridge> {
        return bridges.filter { it.accepts(command) }
    }
}
