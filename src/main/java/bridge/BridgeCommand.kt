package bridge

/**
 * A command handed to the registered [Bridge]s (notification keys, socket events, received pushes).
 */
interface BridgeCommand
