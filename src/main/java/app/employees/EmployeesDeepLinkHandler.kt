/*
 * Handles employee-related deeplinks. It declares the schemes and deeplink classes it serves, maps
 * each known deeplink to a screen change on a Conductor router, and parses employee URIs into
 * routes.
 */
package app.employees

import com.bluelinelabs.conductor.Router
import android.net.Uri
import app.company.employees.CompanyEmployeesScreen
import app.config.Config
import app.deeplink.Deeplink
import app.deeplink.DeeplinkResolver
import app.deeplink.DeeplinkGroup
import app.invite.chat.InviteToChatScreen
import app.model.InitialRoute
import app.model.ItemCategory
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import app.navigation.setRootScreen
import app.parcel.UserIdParcel
import app.parcel.UserKeyParcel
import app.user.edit.UserEditScreen
import deeplinks.CompanyEmployeeDeeplink
import deeplinks.EmployeeRoleDeeplink
import deeplinks.InviteEmployeeDeeplink
import deeplinks.InviteToChatDeeplink
import employeerole.EmployeeRoleScreen
import screen.invite.InviteEmployeeScreen
import kotlin.reflect.KClass

internal class EmployeesDeepLinkHandler : DeeplinkNavigator, DeeplinkResolver {

    /**
     * URIs with these schemes are routed here.
     */
    override fun getSchemes(): Array<String> =
        arrayOf(
            "company",
            "company/employees"
        )

    /**
     * navigate has a branch for each class listed here.
     */
    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(
            CompanyEmployeeDeeplink::class,
            EmployeeRoleDeeplink::class,
            InviteToChatDeeplink::class,
            InviteEmployeeDeeplink::class,
            UserIdParcel::class
        )

    /**
     * A company-employees link replaces the root screen; the others push onto the current stack,
     * and any other deeplink is ignored.
     */
    override fun navigate(
        router: Router,
        deeplink: Deeplink,
        animate: Boolean
    ) = when (deeplink) {
        is CompanyEmployeeDeeplink -> router.setRootScreen(CompanyEmployeesScreen(deeplink.isFromNotification))
        is EmployeeRoleDeeplink -> router.pushController(EmployeeRoleScreen(deeplink.id))
        is InviteEmployeeDeeplink -> router.pushController(InviteEmployeeScreen())
        is InviteToChatDeeplink -> router.pushController(InviteToChatScreen(deeplink.emails, deeplink.chatId))
        is UserIdParcel -> router.pushController(UserEditScreen(deeplink.userId))
        else -> Unit
    }

    /**
     * The last path segment becomes an id only if it parses as a Long. For example,
     * ".../employees/42" gives the employees route plus UserKeyParcel(42), while a missing or
     * non-numeric segment such as "abc" falls to the feature check.
     */
    override fun parseDeeplink(uri: Uri) = when (val id = uri.lastPathSegment?.toLongOrNull()) {
        // Without an id, the employees route is returned only when the "employees_read" feature is
        // enabled; otherwise the result is null.
        null -> when (Config.hasFeature("employees_read")) {
            true -> InitialRoute(ItemCategory.EMPLOYEES)
            false -> null
        }
        else ->
        DeeplinkGroup.of(InitialRoute(ItemCategory.EMPLOYEES), UserKeyParcel(id))
    }

}
