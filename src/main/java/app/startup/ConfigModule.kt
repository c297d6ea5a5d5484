/*
 * Supplies fixed string-keyed app configuration, a minimum Android version code plus several
 * external link addresses, as a Koin DataMap.
 */
package app.startup

import messaging.DataMap
import org.koin.dsl.module

val configModule = module {
    // Built once on first request; every consumer shares this DataMap.
    single {
        DataMap(
            mapOf(
                "android_min_version_code" to 55490,
                "privacy_policy" to "https://www.company.example/privacy-policy",
                "terms_of_service" to "https://www.company.example/legal",
                "knowledge_base" to "https://www.company.example/help-center/",
                "feedback_chat" to "https://t.me/example_signup_bot",
                "pachca_friends" to "https://t.me/example_friends",
            )
        )
    }
}
