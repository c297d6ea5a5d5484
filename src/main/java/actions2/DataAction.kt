/*
 * A plain action carrying an optional string payload, null by default.
 */
package actions2

class DataAction(val data: String? = null) : Action
