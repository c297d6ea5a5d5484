/*
 * Lists the app's live Window objects by reading the framework's root views through reflection,
 * then pulling each view's owning Window from a private field. A reflection failure yields an
 * empty list or skips that view rather than throwing.
 */
package app.extensions.android

import android.view.View
import android.view.Window

object WindowFinder {

    // Reads the root views of the hidden WindowManagerGlobal via reflection
    private fun findRootViews(): List<View> {
        return runCatching {
            val globalClass = Class.forName("android.view.WindowManagerGlobal")
            val getter = globalClass.getMethod("getInstance")
            val wmGlobal = getter.invoke(null)
            val names = globalClass.getMethod("getViewRootNames")
                .invoke(wmGlobal) as Array<*>

            val getter2 = globalClass.getMethod("getRootView", String::class.java)
            // A root view that fails the cast is caught by runCatching, which empties the whole
            // result rather than skipping that one name.
            names.map { name ->
                getter2.invoke(wmGlobal, name) as View
            }
        }.getOrNull() ?: emptyList()
    }

    fun findWindows(): List<Window> {
        return buildList {
            findRootViews().forEach {
                val viewClass = it.javaClass
                val window = runCatching {
                    val field1 = viewClass.getDeclaredField("mWindow").apply { isAccessible = true }
                    field1.get(it) as Window
                }.getOrNull() ?: runCatching {
                    val field2 = viewClass.getDeclaredField("this\$0").apply { isAccessible = true }
                    field2.get(it) as Window
                }.getOrNull()

                window?.let { add(it) }
            }
        }
    }
}
