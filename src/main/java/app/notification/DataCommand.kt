/*
 * Bridge command wrapping a string map; handlers read its category key.
 */
package app.notification

import bridge.BridgeCommand

class DataCommand(val data: Map<String, String>) : BridgeCommand
