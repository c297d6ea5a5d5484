// Stand-in for the VK ID sign-in SDK's (com.vk.id) one-tap extra sign-in options, which the
// registry does not serve.
package com.vk.id.onetap.common

enum class OneTapOAuth { OK, MAIL }
