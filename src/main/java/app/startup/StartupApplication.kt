package app.startup

import android.app.Application
import app.account.accountModule
import app.auth.authModule
import app.cache.cacheModule
import app.calls.callsModule
import app.chatpage.chatPageModule
import app.chats.chatsModule
import app.code.codeModule
import app.common.commonModule
import app.company.companyModule
import app.conversation.conversationModule
import app.core.apiModule
import app.core.appModule
import app.core.dataModule
import app.database.databaseModule
import app.datastore.dataStoreModule
import app.deeplinks.deeplinkModule
import app.di.diModule
import app.directchats.directChatsModule
import app.emoji.emojiModule
import app.features.featuresModule
import app.formatter.messageFormatterModule
import app.forms.formsModule
import app.forward.chatModule
import app.gallery.galleryModule
import app.login.loginModule
import app.main.mainModule
import app.members.membersModule
import app.messenger.component.chatComponentsModule
import app.messenger.messengerModule
import app.notes.noteModule
import app.notification.notificationModule
import app.persistence.persistenceModule
import app.picker.pickerModule
import app.profile.profileModule
import app.promo.promoModule
import app.push.pushModule
import app.scanner.scannerModule
import app.selectusers.selectUsersModule
import app.session.sessionModule
import app.settings.settingsModule
import app.socket.socketModule
import app.status.statusModule
import app.store.storeModule
import app.tasks.tasksModule
import app.theme.applySavedTheme
import app.threads.threadsModule
import app.viewmodels.viewModelModule
import app.workspace.workspaceModule
import com.vk.id.VKID
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.Module

/**
 * Nothing here calls initialize; a subclass must call it and pass its own services module.
 */
abstract class StartupApplication : Application() {

    fun initialize(servicesModule: Module) {
        // Runs before startKoin, so the saved theme must be applied without resolving anything
        // from Koin.
        applySavedTheme()

        // Koin can be started only once per process, so a second call to initialize throws.
        startKoin {
            // Lets module definitions obtain the Application context through androidContext().
            androidContext(this@StartupApplication)
            // Koin resolves definitions lazily, so the order of this list does not decide which
            // module can inject which. It matters only when two modules declare the same
            // definition. Any module added to the app must also be listed here, or its definitions
            // cannot be resolved.
            modules(
                apiModule,
                configModule,
                dataModule,
                chatsModule,
                chatComponentsModule,
                appModule,
                messengerModule,
                commonModule,
                profileModule,
                tasksModule,
                membersModule,
                directChatsModule,
                galleryModule,
                settingsModule,
                pickerModule,
                threadsModule,
                chatPageModule,
                dataStoreModule,
                storeModule,
                companyModule,
                persistenceModule,
                scannerModule,
                selectUsersModule,
                viewModelModule,
                cacheModule,
                deeplinkModule,
                servicesModule,
                mainModule,
                loginModule,
                accountModule,
                noteModule,
                conversationModule,
                notificationModule,
                emojiModule,
                messageFormatterModule,
                pushModule,
                workspaceModule,
                statusModule,
                codeModule,
                promoModule,
                sessionModule,
                socketModule,
                chatModule,
                diModule,
                databaseModule,
                authModule,
                featuresModule,
                callsModule,
                formsModule,
            )
        }

        // Runs after startKoin has returned, so anything it triggers can already resolve Koin
        // definitions.
        VKID.init(this@StartupApplication)
    }
}
