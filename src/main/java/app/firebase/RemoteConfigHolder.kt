package app.firebase

import android.content.Context
import messaging.MessagingKoinComponent
import org.koin.core.component.inject

class RemoteConfigHolder : MessagingKoinComponent {

    private val context: Context by inject()

    /**
     * Built once per holder on first access rather than at construction.
     */
    private val config: B5.c_2 by lazy {
        B5.a_2.a(context, B5.d_2.a_2().c().b())
    }
}
