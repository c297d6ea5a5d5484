package app.employees

import app.company.employees.CompanyEmployeesViewModel
import app.invite.chat.InviteToChatViewModel
import app.navigation.DeeplinkNavigator
import bridge.Bridge
import employee.notification.EmployeesNotificationBridge
import employeerole.EmployeeRoleViewModel
import screen.invite.InviteEmployeeViewModel
import transferowner.TransferOwnershipViewModel

val module: tk.a_2 =
    yk.b_2.b(false, { it.defineModule() }, 1, null)

private fun tk.a_2.defineModule() {
    val scopeRegistry = wk.c_2.e
    // Every view model below uses the Factory kind; only the Bridge and DeeplinkNavigator bindings
    // use Singleton.
    val factoryKind = pk.d_2.Factory

    val companyEmployeesFactory = rk.a_2(
        pk.a_2(
            scopeRegistry.a(),
            CompanyEmployeesViewModel::class,
            null,
            xk.a_2::createEmptyViewModel,
            factoryKind,
            emptyList()
        )
    )
    g(companyEmployeesFactory)
    pk.e_2(this, companyEmployeesFactory)

    val inviteEmployeeFactory = rk.a_2(
        pk.a_2(
            scopeRegistry.a(),
            InviteEmployeeViewModel::class,
            null,
            xk.a_2::createEmployeeState,
            factoryKind,
            emptyList()
        )
    )
    g(inviteEmployeeFactory)
    pk.e_2(this, inviteEmployeeFactory)

    // Lookups of this Bridge must pass the same qualifier string to select this binding.
    val notificationQualifier = vk.b_2.b("employees_notification")
    val notificationDefinition: (xk.a_2, uk.a_2) -> Bridge = { _, _ -> EmployeesNotificationBridge() }
    val singletonKind = pk.d_2.Singleton
    val notificationSingle = rk.e_2(
        pk.a_2(
            scopeRegistry.a(),
            Bridge::class,
            notificationQualifier,
            notificationDefinition,
            singletonKind,
            emptyList()
        )
    )
    g(notificationSingle)
    // h is applied only when e() holds, and only to the two singleton bindings.
    if (e()) {
        h(notificationSingle)
    }
    pk.e_2(this, notificationSingle)

    val employeeRoleFactory = rk.a_2(
        pk.a_2(
            scopeRegistry.a(),
            EmployeeRoleViewModel::class,
            null,
            xk.a_2::createCompanyViewModel,
            factoryKind,
            emptyList()
        )
    )
    g(employeeRoleFactory)
    pk.e_2(this, employeeRoleFactory)

    val transferOwnershipFactory = rk.a_2(
        pk.a_2(
            scopeRegistry.a(),
            TransferOwnershipViewModel::class,
            null,
            xk.a_2::createDetailsViewModel,
            factoryKind,
            emptyList()
        )
    )
    g(transferOwnershipFactory)
    pk.e_2(this, transferOwnershipFactory)

    val inviteToChatFactory = rk.a_2(
        pk.a_2(
            scopeRegistry.a(),
            InviteToChatViewModel::class,
            null,
            xk.a_2::createListViewModel,
            factoryKind,
            emptyList()
        )
    )
    g(inviteToChatFactory)
    pk.e_2(this, inviteToChatFactory)

    // The "company" qualifier matches the first scheme EmployeesDeepLinkHandler declares.
    val companyQualifier = vk.b_2.b("company")
    val navigatorDefinition: (xk.a_2, uk.a_2) -> DeeplinkNavigator = { _, _ -> EmployeesDeepLinkHandler() }
    val navigatorSingle = rk.e_2(
        pk.a_2(
            scopeRegistry.a(),
            DeeplinkNavigator::class,
            companyQualifier,
            navigatorDefinition,
            singletonKind,
            emptyList()
        )
    )
    g(navigatorSingle)
    if (e()) {
        h(navigatorSingle)
    }
    pk.e_2(this, navigatorSingle)
}

private fun xk.a_2.createEmptyViewModel(params: uk.a_2): CompanyEmployeesViewModel {
    return CompanyEmployeesViewModel()
}

private fun xk.a_2.createEmployeeState(params: uk.a_2): InviteEmployeeViewModel =
    InviteEmployeeViewModel()

/**
 * Callers must supply a Long at index 0; the value is read by position and type.
 */
private fun xk.a_2.createCompanyViewModel(params: uk.a_2): EmployeeRoleViewModel =
    EmployeeRoleViewModel(params.a(0, Long::class))

private fun xk.a_2.createDetailsViewModel(params: uk.a_2): TransferOwnershipViewModel =
    TransferOwnershipViewModel(params.a(0, Long::class))

/**
 * Parameter order is fixed: a List at index 0, then a Long at index 1, matching the
 * InviteToChatViewModel constructor.
 */
private fun xk.a_2.createListViewModel(params: uk.a_2): InviteToChatViewModel =
    InviteToChatViewModel(params.a(0, List::class), params.a(1, Long::class))
