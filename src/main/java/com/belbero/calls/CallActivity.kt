/*
 * Hosts one call screen for the chat and room given as intent extras, and ties a call view model
 * to a Koin scope keyed by the chat id. onCreate resolves and binds the view model, then finishes
 * the task once its event flow reports a failed connection. The scope closes only on final
 * destruction, and picture-in-picture mode decides whether the screen is kept on.
 */
package com.belbero.calls

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import call.CallScreen
import app.calls.screen.CallViewModel
import app.image.ImageLoader
import app.navigation.BaseScreen
import app.navigation.NavigationActivity
import app.phone.isAtLeastOreo
import call.room.ConnectionState
import kotlinx.coroutines.launch
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class CallActivity : NavigationActivity() {

    /**
     * Both ids fall back to -1 when the extra is missing, the same defaults onCreate reads.
     */
    override fun getScreen(): BaseScreen =
        CallScreen(
            chatId = intent.getLongExtra("EXTRA_CHAT_ID", -1L),
            roomId = intent.getLongExtra("EXTRA_ROOM_ID", -1L),
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is edge to edge before the base activity
        // builds its content.
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT))

        super.onCreate(savedInstanceState)

        // CallViewModel lives in a Koin scope bound to this call
        val chatId = intent.getLongExtra("EXTRA_CHAT_ID", -1L)
        val roomId = intent.getLongExtra("EXTRA_ROOM_ID", -1L)
        // Only the chat id forms the key, so two calls with the same chat id and different room
        // ids share one scope.
        val scopeId = "call:$chatId"
        val parameters: () -> ParametersHolder = { parametersOf(chatId, roomId) }
        val scopeQualifier = named(CallViewModel::class.java.name)
        // No locking is needed: bind() below reads it first on the main thread, which creates the
        // scope and adds the observer once.
        val callViewModel: CallViewModel by lazy(LazyThreadSafetyMode.NONE) {
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    // Only close scope on real destruction, not config changes
                    if (!(owner as NavigationActivity).isChangingConfigurations) {
                        ImageLoader.getKoin().getScopeOrNull(scopeId)?.close()
                    }
                }
            })
            ImageLoader.getKoin()
                .getOrCreateScope(scopeId, scopeQualifier)
                .get<CallViewModel>(CallViewModel::class, null, parameters)
        }
        callViewModel.bind()

        // When the call fails, finish and remove the task from recents.
        lifecycleScope.launch {
            // Every state other than Failed is ignored, and collection stops with the activity's
            // lifecycle.
            callViewModel.eventFlow.collect { state ->
                if (state is ConnectionState.Failed) {
                    finishAndRemoveTask()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        getRouter().rebindIfNeeded()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // In picture-in-picture the screen may turn off; in any other mode, or below Oreo, it is
        // kept on.
        if (isAtLeastOreo() && isInPictureInPictureMode) {
            getRouter().rebindIfNeeded()
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    companion object {
        fun createIntent(context: Context, chatId: Long, roomId: Long): Intent =
            Intent(context, CallActivity::class.java)
                .putExtra("EXTRA_CHAT_ID", chatId)
                .putExtra("EXTRA_ROOM_ID", roomId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        fun start(context: Context, chatId: Long, roomId: Long) {
            context.startActivity(createIntent(context, chatId, roomId))
        }
    }
}
