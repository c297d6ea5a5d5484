/*
 * Receives Firebase Cloud Messaging callbacks. For each incoming message it logs the data map,
 * then passes both the map and the full message to a MessagingComponent. New tokens go to that
 * same component.
 */
package com.belbero.cloudservices.play

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import logging.Logger
import messaging.MessagingComponent

class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(msg: RemoteMessage) {
        Logger.instance.log(msg.data.toString())

        messageHandler.onMessageReceived(
            msg.data,
            msg,
        )
    }

    override fun onNewToken(token: String) {
        messageHandler
            .onNewToken(token)
    }

    private val messageHandler = MessagingComponent()
}
