package app.startup

import android.app.Application
import app.account.di.accountModule
import app.account.AccountModule
import datapoint.AuthModule
import app.di.getCacheModule
import app.di6.module as callsModule
import chat.module as chatPageModule
import app.discussions.chats.chatsModule
import app.code.codeModule
// commonModule  // no module is written under this name
import app.company.companyStoreModule
// conversationModule  // no module is written under this name
import app.di4.apiModule
import app.di4.appModule
import app.messages.dataModule
import app.database3.getModule
import app.datastore2.dataStoreModule
// deeplinkModule  // no module is written under this name
import app.di9.draftsFeatureModule
import app.chats.direct.directChatsModule
import app.emoji.emojiModule
// featuresModule  // no module is written under this name
// messageFormatterModule: the message formatter is defined in app.messages.dataModule
import app.di2.formsModule
import app.forward.chatModule
import gallery.galleryModule
import app.login2.loginModule
import main.di.mainModule
import app.members.ui.membersDeeplinkModule
import app.messenger.component.getChatComponentsModule
import app.chat.interaction.ChatModule
import app.notes.di.noteModule
import app.notification.notificationModule
import app.properties.propertiesStoreModule
import folder.folderModule
// pickerModule  // no module is written under this name
import settings.menu.module as profileModule
import promo.promoModule
// pushModule  // no module is written under this name (the push definitions are in the services module, app.firebase.playModule)
import app.repository.repositoryModule
// scannerModule  // no module is written under this name
import select.users.selectUsersModule
// sessionModule  // no module is written under this name
import app.notifications.settings.notificationsModule
import app.socket.module as socketModule
import app.di5.getServiceModule
import app.store.getModule as storeModule
import app.tasks.TasksModule
import tag.screen.tagModule
import ui.view.applySavedTheme
import threads.threadsModule
import app.viewmodel.viewModelModule
import app.di.viewmodel.viewModelModule as filesViewModelModule
import app.workspaces.appModule as workspaceModule
import app.di3.getModule as aboutAppModule
import app.di8.module as searchModule
import app.draft.module as draftModule
import app.share.appModule as shareModule
import app.employees.module as employeesModule
import user.preview.userPreviewModule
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
                getChatComponentsModule(),
                appModule,
                ChatModule,
                // commonModule,  // no module is written under this name
                profileModule,
                TasksModule,
                tagModule,
                membersDeeplinkModule,
                directChatsModule,
                galleryModule,
                notificationsModule,
                // pickerModule,  // no module is written under this name
                threadsModule,
                chatPageModule,
                dataStoreModule,
                storeModule(),
                companyStoreModule,
                propertiesStoreModule,
                repositoryModule,
                folderModule,
                // scannerModule,  // no module is written under this name
                selectUsersModule,
                viewModelModule,
                getCacheModule,
                // deeplinkModule,  // no module is written under this name
                servicesModule,
                mainModule,
                loginModule,
                accountModule,
                noteModule,
                // conversationModule,  // no module is written under this name
                notificationModule,
                emojiModule,
                // messageFormatterModule,  // no module is written under this name
                // pushModule,  // no module is written under this name
                workspaceModule,
                getServiceModule(),
                codeModule,
                promoModule,
                // sessionModule,  // no module is written under this name
                socketModule,
                chatModule,
                draftsFeatureModule,
                getModule(),
                AuthModule,
                // featuresModule,  // no module is written under this name
                callsModule,
                formsModule,
                AccountModule,
                filesViewModelModule,
                aboutAppModule(),
                searchModule,
                draftModule,
                shareModule,
                employeesModule,
                userPreviewModule,
            )
        }

        // Runs after startKoin has returned, so anything it triggers can already resolve Koin
        // definitions.
        VKID.init(this@StartupApplication)
    }
}
