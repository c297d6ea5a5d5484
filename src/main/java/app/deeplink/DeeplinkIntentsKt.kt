package app.deeplink

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Creates an intent that opens the destination provided in [deeplink].
 *
 * @param context used to resolve the package name.
 * @param immediate passed to the activity as the immediate flag.
 */
fun createDeeplinkIntent(
    deeplink: Deeplink,
    context: Context,
    immediate: Boolean = false,
    userId: Long = -1L
): Intent {
    // The deeplink travels as a Parcelable extra. A userId of -1 is what callers get when they
    // pass none.
    return Intent("co.quateto.navigation.ACTION_DEEPLINK")
        .putExtra("co.quateto.navigation.EXTRA_DEEPLINK", deeplink)
        .putExtra("co.quateto.navigation.EXTRA_IMMEDIATE", immediate)
        .putExtra("co.quateto.navigation.EXTRA_USER_ID", userId)
        .setComponent(ComponentName(context.packageName, "com.belbero.pachca.MainActivity"))
}

/**
 * Unlike createDeeplinkIntent, userId is required here and no immediate flag is added.
 */
fun createUriIntent(uri: Uri, context: Context, userId: Long): Intent {
    return Intent(Intent.ACTION_VIEW, uri)
        .putExtra("co.quateto.navigation.EXTRA_USER_ID", userId)
        .setComponent(ComponentName(context.packageName, "com.belbero.pachca.MainActivity"))
}
