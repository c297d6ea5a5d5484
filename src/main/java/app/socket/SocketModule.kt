/*
 * Registers socket-related singletons with Koin. The socket client is built from two Android
 * string resources plus six collaborators fetched from the container, while the typing, button and
 * form holders are plain no-argument instances. Each single is created once per container and
 * shared by every later lookup.
 */
package app.socket

import app.store.IdTokenStore
import app.store.ProfileStore
import com.belbero.socket.ButtonsTracker
import com.belbero.socket.FormStore
import com.belbero.socket.SocketClient
import com.belbero.socket.SocketEventHandler
import com.belbero.socket.SocketStringIds
import com.belbero.socket.TypingProvider
import app.chat4.CounterProvider
import datapoint.NetworkConnectivity
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

val module = module {

    single<SocketClient> {
        val publicId: String = androidContext().getString(SocketStringIds.secondStringId)
        val secretId: String = androidContext().getString(SocketStringIds.firstStringId)
        // Picks the client bound under the socket qualifier, not an unqualified OkHttpClient
        // binding.
        val socketTransport = get<OkHttpClient>(named("socket"))
        val contactInfo = get<CounterProvider>()
        val socketEventHandler = get<SocketEventHandler>()
        val profileStore = get<ProfileStore>()
        val networkConnectivity = get<NetworkConnectivity>()
        val idTokenStore = get<IdTokenStore>()
        // Arguments are positional, so their order here must match the constructor's parameter
        // order.
        SocketClient(
            publicId,
            secretId,
            socketTransport,
            profileStore,
            idTokenStore,
            contactInfo,
            socketEventHandler,
            networkConnectivity,
        )
    }

    single<TypingProvider> {
        TypingProvider()
    }

    single<ButtonsTracker> {
        ButtonsTracker()
    }

    single<FormStore> {
        FormStore()
    }

}
