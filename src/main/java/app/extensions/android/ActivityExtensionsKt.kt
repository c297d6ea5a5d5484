/*
 * Adds Context and activity helpers for activity results, permissions and unknown-app installs.
 * awaitResult wraps the activity result registry in a suspending call. requestPermissionIfNeeded
 * builds on it by walking the Context chain to an AppCompatActivity.
 */
package app.extensions.android

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import app.phone.isAtLeastOreo

/** Launches a typed activity result contract and suspends until the result is delivered. */
suspend fun <I, O> AppCompatActivity.awaitResult(contract: ActivityResultContract<I, O>, value: I, contractKey: String = contract.toString()): O {
    val result = CompletableDeferred<O>()
    // The callback completes the deferred, which resumes the await below.
    val launcher = activityResultRegistry.register(contractKey, contract) { result.complete(it) }
    launcher.launch(value)
    try {
        return result.await()
    } finally {
        // Runs on both a normal result and cancellation, so the registry entry for this key does
        // not outlive the call.
        launcher.unregister()
    }
}

/**
 * Before Oreo, this falls back to whether the install permission itself is granted.
 */
fun Context.canInstallUnknownApps(): Boolean = if (isAtLeastOreo()) packageManager.canRequestPackageInstalls() else hasPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES)

/**
 * Unwraps ContextWrapper layers recursively; a null receiver or a non-wrapper Context gives null.
 */
fun Context?.findAppCompatActivity(): AppCompatActivity? = when (this) {
    is AppCompatActivity -> this
    is ContextWrapper -> baseContext.findAppCompatActivity()
    else -> null
}

fun Context.hasPermission(permission: String): Boolean = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

@SuppressLint("InlinedApi")
fun Context.unknownSourcesSettingsIntent() = Intent().apply {
    action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
    data = Uri.parse("package:$packageName")
}

/**
 * Returns true at once if the permission is already granted; with no reachable activity the
 * comparison with true yields false.
 */
suspend fun Context.requestPermissionIfNeeded(permission: String): Boolean = hasPermission(permission) || findAppCompatActivity()?.awaitResult(ActivityResultContracts.RequestPermission(), permission) == true
