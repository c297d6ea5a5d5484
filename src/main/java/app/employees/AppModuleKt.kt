/*
 * Builds a Koin module for the employee screens. Five view models are registered as factories in
 * the root scope. EmployeesNotificationBridge and EmployeesDeepLinkHandler are singletons bound
 * under qualifiers to Bridge and DeeplinkNavigator. InviteEmailsViewModel lives in its own named
 * scope. Some factories read constructor arguments from resolution parameters by position, so
 * callers must pass them in the matching order and types.
 */
package app.employees

import app.company.employees.CompanyEmployeesViewModel
import app.invite.chat.InviteToChatViewModel
import app.navigation.DeeplinkNavigator
import bridge.Bridge
import employee.notification.EmployeesNotificationBridge
import employeerole.EmployeeRoleViewModel
import screen.invite.InviteEmployeeViewModel
import transferowner.TransferOwnershipViewModel
import app.invite.InviteEmailsViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.FactoryInstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope

/**
 * Passing false means no definition is created eagerly when the module loads.
 */
val module: Module =
    org.koin.dsl.module(false) { defineModule() }

@OptIn(KoinInternalApi::class)
private fun Module.defineModule() {
    // The definitions live in the root scope; the module is made with createdAtStart = false.
    val rootScopeQualifier = StringQualifier("_root_")
    // Fixed to false, so the prepareForCreationAtStart branches below never run.
    val createdAtStart = false
    val factoryKind = Kind.Factory

    // A factory builds a new CompanyEmployeesViewModel on every resolution; it has no qualifier,
    // so it is found by its class alone.
    val companyEmployeesFactory = FactoryInstanceFactory(
        BeanDefinition(
            rootScopeQualifier,
            CompanyEmployeesViewModel::class,
            null,
            Scope::createEmptyViewModel,
            factoryKind,
            emptyList()
        )
    )
    // Indexing under the primary type is what lets a later lookup by this class find the factory.
    indexPrimaryType(companyEmployeesFactory)
    KoinDefinition(this, companyEmployeesFactory)

    val inviteEmployeeFactory = FactoryInstanceFactory(
        BeanDefinition(
            rootScopeQualifier,
            InviteEmployeeViewModel::class,
            null,
            Scope::createEmployeeState,
            factoryKind,
            emptyList()
        )
    )
    indexPrimaryType(inviteEmployeeFactory)
    KoinDefinition(this, inviteEmployeeFactory)

    // A lookup of Bridge must give this qualifier to get this instance, which keeps it apart from
    // other Bridge bindings.
    val notificationQualifier = named("employees_notification")
    val notificationDefinition: (Scope, ParametersHolder) -> Bridge = { _, _ -> EmployeesNotificationBridge() }
    val singletonKind = Kind.Singleton
    // As a singleton, one EmployeesNotificationBridge is created on first resolution and reused
    // afterwards.
    val notificationSingle = SingleInstanceFactory(
        BeanDefinition(
            rootScopeQualifier,
            Bridge::class,
            notificationQualifier,
            notificationDefinition,
            singletonKind,
            emptyList()
        )
    )
    indexPrimaryType(notificationSingle)
    if (createdAtStart) {
        prepareForCreationAtStart(notificationSingle)
    }
    KoinDefinition(this, notificationSingle)

    val employeeRoleFactory = FactoryInstanceFactory(
        BeanDefinition(
            rootScopeQualifier,
            EmployeeRoleViewModel::class,
            null,
            Scope::createCompanyViewModel,
            factoryKind,
            emptyList()
        )
    )
    indexPrimaryType(employeeRoleFactory)
    KoinDefinition(this, employeeRoleFactory)

    val transferOwnershipFactory = FactoryInstanceFactory(
        BeanDefinition(
            rootScopeQualifier,
            TransferOwnershipViewModel::class,
            null,
            Scope::createDetailsViewModel,
            factoryKind,
            emptyList()
        )
    )
    indexPrimaryType(transferOwnershipFactory)
    KoinDefinition(this, transferOwnershipFactory)

    val inviteToChatFactory = FactoryInstanceFactory(
        BeanDefinition(
            rootScopeQualifier,
            InviteToChatViewModel::class,
            null,
            Scope::createListViewModel,
            factoryKind,
            emptyList()
        )
    )
    indexPrimaryType(inviteToChatFactory)
    KoinDefinition(this, inviteToChatFactory)

    val companyQualifier = named("company")
    // The deeplink handler is exposed as a DeeplinkNavigator under the "company" qualifier, and it
    // is a singleton too.
    val navigatorDefinition: (Scope, ParametersHolder) -> DeeplinkNavigator = { _, _ -> EmployeesDeepLinkHandler() }
    val navigatorSingle = SingleInstanceFactory(
        BeanDefinition(
            rootScopeQualifier,
            DeeplinkNavigator::class,
            companyQualifier,
            navigatorDefinition,
            singletonKind,
            emptyList()
        )
    )
    indexPrimaryType(navigatorSingle)
    if (createdAtStart) {
        prepareForCreationAtStart(navigatorSingle)
    }
    KoinDefinition(this, navigatorSingle)

    // InviteEmailScreen resolves its view model from a scope of the view model's name.
    scope(named(InviteEmailsViewModel::class.java.name)) {
        // Scoped means one InviteEmailsViewModel per instance of this named scope, released along
        // with it.
        scoped { InviteEmailsViewModel() }
    }
}

/**
 * Parameters are ignored; every resolution yields a fresh instance.
 */
private fun Scope.createEmptyViewModel(params: ParametersHolder): CompanyEmployeesViewModel {
    return CompanyEmployeesViewModel()
}

private fun Scope.createEmployeeState(params: ParametersHolder): InviteEmployeeViewModel =
    InviteEmployeeViewModel()

/**
 * Needs a Long as the first parameter; resolving without it, or with another type at that
 * position, fails.
 */
private fun Scope.createCompanyViewModel(params: ParametersHolder): EmployeeRoleViewModel =
    EmployeeRoleViewModel(params.elementAt(0, Long::class))

private fun Scope.createDetailsViewModel(params: ParametersHolder): TransferOwnershipViewModel =
    TransferOwnershipViewModel(params.elementAt(0, Long::class))

/**
 * The order is fixed: the List comes first and the Long second, matching InviteToChatViewModel's
 * constructor.
 */
private fun Scope.createListViewModel(params: ParametersHolder): InviteToChatViewModel =
    InviteToChatViewModel(params.elementAt(0, List::class), params.elementAt(1, Long::class))
