/*
 * Maps each supported deeplink type to pushes or pops on a Conductor router. The navigator claims
 * the seven types returned by getDeeplinks, and navigate dispatches them with an
 * exhaustive-looking when. Most branches push one screen. Account setup pushes two screens, and
 * the success link unwinds the email screens instead of pushing.
 */
package app.workspaces

import accounts.SwitchAccountDeeplink
import app.accountsetup.AccountSetupFragment
import app.deeplink.Deeplink
import deeplinks.AccountSetupDeeplink
import deeplinks.LegalDeeplink
import deeplinks.SetEmailDeeplink
import deeplinks.SuccessDeeplink
import deeplinks.SwitchWorkspaceDeeplink
import deeplinks.WorkspacesDeeplink
import email.SetEmailScreen
import app.legal.LegalScreen
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import app.navigation.pushScreen
import com.bluelinelabs.conductor.Router
import workspace.screen.select.SwitchWorkspaceScreen
import workspaces.WorkspacesScreen
import kotlin.reflect.KClass

/**
 * Stateless, so one instance can serve any router.
 */
class DeeplinkHandler : DeeplinkNavigator {

    /**
     * Each branch acts on the passed router only. A deeplink type missing from the when does
     * nothing.
     */
    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        when (deeplink) {
            is LegalDeeplink -> router.pushController(LegalScreen(deeplink.accountId, deeplink.next))
            is WorkspacesDeeplink -> router.pushScreen(WorkspacesScreen(deeplink.accountId))
            is AccountSetupDeeplink -> {
                // The workspaces list goes underneath first, with no account id, so going back
                // from account setup lands on it.
                router.pushScreen(WorkspacesScreen())
                router.pushController(AccountSetupFragment(
                    accountId = deeplink.accountId,
                    skipCompany = deeplink.skipCompany
                ))
            }
            is SetEmailDeeplink -> {
                router.pushController(SetEmailScreen(deeplink.id))
            }
            // The email is set: its two screens close, back to the screen that opened them.
            is SuccessDeeplink -> if (router.popToTag(SetEmailScreen::class.java.simpleName)) router.popCurrentController()
            is SwitchWorkspaceDeeplink -> {
                // The optional next deeplink travels with the switch screen so it can be followed
                // after switching.
                router.pushScreen(
                    SwitchWorkspaceScreen(
                        id = deeplink.id,
                        next = deeplink.next
                    )
                )
            }
            // Another signed-in account's link, push or share: switched to as a workspace, then followed.
            is SwitchAccountDeeplink -> router.pushScreen(SwitchWorkspaceScreen(deeplink.userId, deeplink.deeplink))
        }
    }

    /**
     * Lists exactly the types handled in navigate, and should be kept matching those branches.
     */
    override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(
        LegalDeeplink::class, WorkspacesDeeplink::class, AccountSetupDeeplink::class,
        SetEmailDeeplink::class, SwitchWorkspaceDeeplink::class, SuccessDeeplink::class,
        SwitchAccountDeeplink::class
    )

}
