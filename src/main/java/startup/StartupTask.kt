package startup

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import push.repository.PushRepository

/**
 * The work of a fresh launch (MainActivity runs it off the main thread, not on a restore): the
 * device's push token is registered with the server once an account is signed in.
 */
class StartupTask : KoinComponent {

    private val pushRepository: PushRepository by inject()

    fun start() {
        pushRepository.sendPushToken()
    }
}
