/*
 * Extension helpers that tie work to the socket's connected flow: onReconnect runs a listener on
 * each true emission, and registerWhenConnected gives a policy builder the same filtered flow.
 */
package com.belbero.socket

import datapoint.OperationPolicyBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

fun SocketClient.onReconnect(
    scope: CoroutineScope,
    listener: suspend () -> Unit,
) {
    // The collection lasts as long as scope, so cancelling scope stops the listener.
    scope.launch {
        observeConnected(true)
            .filter { it }
            .collect { listener.invoke() }
    }
}

// Registers the "when_connected" entry, backed by the socket's connected flow.
fun <P, R> OperationPolicyBuilder<P, R>.registerWhenConnected(
    socketClient: SocketClient,
) {
    addCancel("when_connected") {
        socketClient.observeConnected(true).filter { it }
    }
}
