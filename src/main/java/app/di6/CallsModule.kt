/*
 * Koin module wiring the call feature: a setup view model per chat id, a scoped call view model
 * that CallDestroyer destroys on close, and singletons for the call deeplink navigator,
 * repository, VideoRoom cache and ActiveCallHelper.
 */
package app.di6

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import app.call.CallRepository
import app.call.setup.SetupCallViewModel
import app.calls.screen.CallViewModel
import app.calls.service.ActiveCallHelper
import app.navigation.DeeplinkNavigator
import chats.ChatRepository2
import com.belbero.calls.CallDeeplinkHandler
import com.belbero.model.call.VideoRoom
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

val module = module {

  factory { (chatId: Long) ->
    SetupCallViewModel(chatId)
  }

  // Scope named after the view model class; the view model is destroyed when the scope closes.
  scope(named(CallViewModel::class.java.name)) {
    // Chat and room ids are supplied as parameters when the scoped instance is first resolved.
    scoped { (chatId: Long, roomId: Long) ->
      CallViewModel(
        chatId = chatId,
        roomId = roomId
      )
    } onClose CallDestroyer
  }


  single<DeeplinkNavigator>(named("calls")) {
    CallDeeplinkHandler()
  }


  single {
    CallRepository()
  }

  // Qualified by the class's qualified name; entries expire after 1200 seconds, which is 20
  // minutes.
  single<LongKeyCache<VideoRoom>>(named(VideoRoom::class.qualifiedName ?: "")) {
    createLongKeyCache(
      VideoRoom::class,
      expirySeconds = 1200,
      capacity = -1
    )
  }


  single<ChatRepository2> {
    ActiveCallHelper(
      context = androidContext()
    )
  }
}
