package app.extensions.android

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.net.toUri

/**
 * Create an [Intent] with [Intent.ACTION_VIEW] [uri] but that will open in the user's default browser.
 */
fun createBrowserIntent(context: Context, uri: Uri): Intent? {
	// This fake intent will be used to determine if the user's default opening app is actually a browser or not.
	val testIntent = Intent(Intent.ACTION_VIEW, "http://localhost".toUri())
	// Query the packageManager to find out what, if any, app can handle testIntent.
	val resolveInfo = context.packageManager.queryIntentActivities(
		testIntent,
		PackageManager.MATCH_ALL,
	)
	// Prefer the handler marked default, otherwise fall back to the first one that matched.
	val targetInfo = resolveInfo.firstOrNull { it.isDefault } ?: resolveInfo.firstOrNull()

	// null when no installed activity can view an http URI.
	return if (targetInfo != null) {
		// If targetInfo isn't null, a browser exists; it is either the default one or the first one found.

		// Construct the component from targetInfo (which is just the pkgName and clsName of the found browser).
		val component = ComponentName(
			targetInfo.activityInfo.packageName,
			targetInfo.activityInfo.name,
		)

		// Now send the intent that we wanted to send at the very beginning but just put the component we created gotten off targetInfo
		Intent(Intent.ACTION_VIEW, uri)
			.setComponent(component)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
	} else {
		null
	}
}

/**
 * FLAG_MUTABLE only exists from API 31. Below that, pending intents are mutable by default, so 0
 * is passed.
 */
val pendingIntentMutabilityFlag: Int
	get() = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0

/**
 * FLAG_IMMUTABLE is available from API 23 onward.
 */
val immutableFlag: Int
	get() = PendingIntent.FLAG_IMMUTABLE
