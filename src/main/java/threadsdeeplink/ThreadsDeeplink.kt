package threadsdeeplink

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/** Opens the threads list (scheme `threads` without a thread message id). */
@Parcelize
data object ThreadsDeeplink : Deeplink
