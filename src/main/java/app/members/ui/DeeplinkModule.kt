/*
 * Registers MembersDeeplinkNavigator in Koin as a singleton DeeplinkNavigator under the "members"
 * qualifier.
 */
package app.members.ui

import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module

val membersDeeplinkModule = module {
    single<DeeplinkNavigator>(named("members")) {
        MembersDeeplinkNavigator
    }
}
