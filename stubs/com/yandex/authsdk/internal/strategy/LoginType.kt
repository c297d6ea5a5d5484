// Stand-in for the Yandex ID sign-in SDK's (com.yandex.authsdk) ways to sign in, which the registry
// does not serve.
package com.yandex.authsdk.internal.strategy

enum class LoginType { NATIVE, CHROME_TAB, WEBVIEW }
