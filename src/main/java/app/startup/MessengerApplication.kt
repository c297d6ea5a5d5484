package app.startup

import androidx.emoji2.text.DefaultEmojiCompatConfig
import app.emoji.picker.EmojiHelper
import app.firebase.playModule
import leakcanary.AppWatcher
import org.koin.core.context.stopKoin

/**
 * The app's Application (named in the manifest): starts Koin through [StartupApplication.initialize]
 * with the services of the Play build (push token, remote config, in-app updates, push repository).
 */
class MessengerApplication : StartupApplication() {

    override fun onCreate() {
        super.onCreate()

        // BaseScreen reports destroyed screens to LeakCanary's AppWatcher, which must be installed
        // once per process (an emulated process may start several Applications).
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(this)
        initialize(playModule)
        EmojiHelper.initEmojiCompat(DefaultEmojiCompatConfig.create(this))
    }

    /**
     * Never called on a device; an emulated process (a test) ends the Application here, so Koin is
     * stopped with it and the next Application can start it again.
     */
    override fun onTerminate() {
        stopKoin()

        super.onTerminate()
    }
}
