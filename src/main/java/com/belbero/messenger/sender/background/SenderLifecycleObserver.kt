/*
 * Moves the sender service between modes as the whole app process enters and leaves the
 * foreground. This only happens after register attaches the observer to the process lifecycle.
 */
package com.belbero.messenger.sender.background

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

class SenderLifecycleObserver(
    private val context: Context,
) : DefaultLifecycleObserver {

    /**
     * A process-level resume means an activity is visible.
     */
    override fun onResume(owner: LifecycleOwner) {
        SenderService.startService(
            context = context,
            action = "com.belbero.messenger.sender.ACTION_START_FOREGROUND_MODE"
        )
    }

    /**
     * A process-level pause comes after the last visible activity pauses.
     */
    override fun onPause(owner: LifecycleOwner) {
        SenderService.startService(
            context = context,
            action = "com.belbero.messenger.sender.ACTION_START_DEFAULT_MODE"
        )
    }

    fun register() {
        ProcessLifecycleOwner.get()
            .lifecycle
            .addObserver(this)
    }

}
