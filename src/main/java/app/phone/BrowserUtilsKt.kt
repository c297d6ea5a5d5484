/*
 * Helpers for classifying URIs and URL strings and for opening pages in Custom Tabs.
 * openInCustomTab builds a themed intent, pins it to the first package found by
 * findCustomTabsBrowsers, and launches it. warmUpCustomTabs pre-warms Chrome's service on its own
 * and unbinds once connected.
 */
package app.phone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import java.net.URI

/**
 * Lists activities that can view an http URI. It keeps only packages that also resolve the Custom
 * Tabs service action, in the order the package manager returns them.
 */
private fun findCustomTabsBrowsers(context: Context): List<ResolveInfo> = context
    .packageManager
    .queryIntentActivities(
        Intent(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setData(Uri.fromParts("http", "", null)),
        0,
    )
    .filter { resolveInfo ->
        context.packageManager
            .resolveService(
                Intent("android.support.customtabs.action.CustomTabsService")
                    .setPackage(resolveInfo.activityInfo.packageName),
                0,
            ) != null
    }

fun Uri.getFileExtension(): String? = lastPathSegment?.let(::fileExtension)

/**
 * For example, a path ending in report.pdf gives "report.pdf", and a missing or blank last segment
 * gives "file".
 */
fun Uri.getLastPathName(): String =
    pathSegments.lastOrNull()?.split("/")?.lastOrNull()?.takeIf(String::isNotBlank)
        ?: "file"

fun Uri.isFileUri(): Boolean = toString().startsWith("file://")

fun isHttpUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    return runCatching {
        val uri = URI(url.trim())
        val scheme = uri.scheme?.lowercase()
        (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
    }.getOrDefault(false)
}

fun Uri.openInCustomTab(context: Context) {
    val customTabsIntent = CustomTabsIntent.Builder()
        .setDefaultColorSchemeParams(
            CustomTabColorSchemeParams.Builder()
                .setToolbarColor(AttachSourceKind.TOOLBAR.resolveColor(context))
                .setNavigationBarColor(
                    AttachSourceKind.NAVIGATION_BAR.resolveColor(context)
                )
                .build()
        )
        .setShareState(CustomTabsIntent.SHARE_STATE_ON)
        .setShowTitle(true)
        .build()

    // With no matching browser, the intent gets no package and no NEW_TASK flag, and launchUrl
    // leaves the choice of handler to the system.
    findCustomTabsBrowsers(context)
        .takeIf(List<ResolveInfo>::isNotEmpty)
        ?.first()
        ?.let { resolveInfo ->
            customTabsIntent.intent
                .setPackage(resolveInfo.activityInfo.packageName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    customTabsIntent.launchUrl(context, this)
}

fun String.toHttpsUri(): Uri = if (contains("https://")) {
    Uri.parse(this)
} else {
    Uri.parse("https://" + replace("http://", ""))
}

fun warmUpCustomTabs(context: Context) {
    @Suppress("SpellCheckingInspection")
    CustomTabsClient.bindCustomTabsService(
        context.applicationContext,
        "com.android.chrome",
        object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                client: CustomTabsClient,
            ) {
                client.warmup(0L)
                // Unbinds right after warmup, so the binding lasts only until this callback runs.
                context.applicationContext.unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }
    )
}
