// Stand-in for the VK ID sign-in SDK's entry point (com.vk.id:vkid), which the registry does not
// serve. Only what the app calls at start is here: init remembers the application context, as the
// SDK does before any sign-in; no sign-in can be made through it.
package com.vk.id

import android.content.Context

class VKID private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: VKID? = null

        fun init(context: Context) {
            instance = VKID(context.applicationContext)
        }
    }
}
