/*
 * Handles cancel, reply and mark-as-read actions from messenger notifications. onReceive calls
 * goAsync, runs the action's handler on a background coroutine and finishes the pending result
 * once the handler returns. An unknown action dispatches nothing but still finishes. Each handler
 * reads the id, tag and user id extras and dispatches a matching key or tag object through
 * dispatchAsync with the Koin container.
 */
package com.belbero.messenger.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import bridge.dispatchAsync
import com.belbero.model.message.MessageKind
import app.messenger.notification.ChatNotificationTag
import app.messenger.notification.MessageNotificationTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.notification.NotificationKey
import org.koin.core.component.KoinComponent

class MessengerNotificationReceiver : BroadcastReceiver(), KoinComponent {

	/**
	 * SupervisorJob keeps one failed launch from cancelling the scope for later broadcasts.
	 */
	private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

	override fun onReceive(context: Context, intent: Intent) {
		// goAsync keeps the broadcast pending after onReceive returns, until finish is called.
		val result = goAsync()

		scope.launch {
			when (intent.action) {
				"com.belbero.messenger.notification.ACTION_CANCEL" -> cancelNotification(intent)
				"com.belbero.messenger.notification.ACTION_REPLY" -> replyToNotification(intent)
				"com.belbero.messenger.notification.ACTION_READ" -> markAsRead(intent)
			}
			result.finish()
		}
	}

	private suspend fun cancelNotification(intent: Intent) {
		val id = intent.getLongExtra("com.belbero.messenger.notification.EXTRA_ID", -1)
		// Without a tag, nothing is dispatched; missing id or user id extras fall back to -1.
		val tag = intent.getStringExtra("com.belbero.messenger.notification.EXTRA_TAG") ?: return
		val userId = intent.getLongExtra("com.belbero.messenger.notification.EXTRA_USER_ID", -1)
		NotificationKey(id, tag, userId).dispatchAsync(getKoin())
	}

	private suspend fun markAsRead(intent: Intent) {
		val id = intent.getLongExtra("com.belbero.messenger.notification.EXTRA_ID", -1)
		val tag = intent.getStringExtra("com.belbero.messenger.notification.EXTRA_TAG") ?: return
		val userId = intent.getLongExtra("com.belbero.messenger.notification.EXTRA_USER_ID", -1)
		ChatNotificationTag(id, tag, userId).dispatchAsync(getKoin())
	}

	private suspend fun replyToNotification(intent: Intent) {
		val id = intent.getLongExtra("com.belbero.messenger.notification.EXTRA_ID", -1)
		val tag = intent.getStringExtra("com.belbero.messenger.notification.EXTRA_TAG") ?: return

		// A reply is dispatched only when the intent carries remote input results with reply text;
		// a missing kind extra falls back to MessageKind.USER.
		val remoteInput = RemoteInput.getResultsFromIntent(intent) ?: return
		val content = remoteInput.getString("com.belbero.messenger.notification.KEY_TEXT_REPLY") ?: return
		val kind = MessageKind.byValue(
			intent.getIntExtra("com.belbero.messenger.notification.EXTRA_KIND", MessageKind.USER.value)
		)

		val userId = intent.getLongExtra("com.belbero.messenger.notification.EXTRA_USER_ID", -1)
		MessageNotificationTag(id, tag, content, kind, userId).dispatchAsync(getKoin())
	}
}
