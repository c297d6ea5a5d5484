/*
 * Registers a Koin module that provides one lazily created, shared UserStatusRepository, exposed
 * to the rest of the module through getServiceModule.
 */
package app.di5

import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

private val serviceModule = module(createdAtStart = false)  { defineServiceModule(this) }

internal fun getServiceModule() : Module = serviceModule

private fun defineServiceModule(module: Module){
    // The wrapper reads createService only when Koin resolves the definition, not while this
    // module is being built.
    val f: Function2<Scope, ParametersHolder, UserStatusRepository> = {  scope: Scope, parametersHolder: ParametersHolder ->
        createService(scope, parametersHolder)}

    // Registers a singleton definition in the root scope
    module.single(definition = f)
}

/**
 * Scope and parameters are ignored, so each resolution builds the same argument-free repository.
 */
private val createService = { scope: Scope, parameters: ParametersHolder ->
    UserStatusRepository()
}
