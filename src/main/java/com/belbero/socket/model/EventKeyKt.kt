/*
 * Gives each EventKey its serial name, looked up by ordinal in the serializer's descriptor.
 */
package com.belbero.socket.model

internal val EventKey.actualKey: String
    get() = EventKey.serializer().descriptor.getElementName(ordinal)
