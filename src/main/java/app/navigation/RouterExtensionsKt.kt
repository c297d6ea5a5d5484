/*
 * Conductor Router helpers that avoid starting a new transition while the top BaseScreen is marked
 * pushed. Push-style helpers check hasOngoingPush first and by default tag transactions with the
 * controller's simple class name. pushControllerOnce also skips a push when the new args equal the
 * top screen's args. getOrCreateScope ties a Koin scope's lifetime to the screen that first opened
 * it.
 */
package app.navigation

import android.os.Bundle
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Null while the screen has no view.
 */
internal val BaseScreen.viewContext get() = view?.context

/**
 * Null when the backstack is empty or its top controller is not a BaseScreen.
 */
internal val Router.topController
    get() = backstack.lastOrNull()?.controller as? BaseScreen

internal fun Router.hasOngoingPush(): Boolean = topController?.pushed == true

/**
 * Compares nested Bundles recursively and other values with deepEquals, so arrays are compared
 * element by element; a null b, or a different size, gives false.
 */
private fun argsEqual(a: Bundle, b: Bundle?): Boolean {
    if (b == null || a.size() != b.size()) return false
    return a.keySet().all { key ->
        val x = a.get(key)
        val y = b.get(key)
        b.containsKey(key) &&
            if (x is Bundle && y is Bundle) argsEqual(x, y) else java.util.Objects.deepEquals(x, y)
    }
}

internal fun Router.popToMatching(
    changeHandler: ControllerChangeHandler? = SimpleSwapChangeHandler(),
    predicate: (Controller) -> Boolean,
): Boolean {
    // Picks the topmost match: with backstack [A, B, A, C] and a predicate matching A, the index
    // is 2 and [A, B, A] is kept.
    val matchingIndex = backstack.indexOfLast { item -> predicate(item.controller) }

    if (matchingIndex != -1) {
        setBackstack(backstack.subList(0, matchingIndex + 1), changeHandler)
    }

    return matchingIndex != -1
}

internal fun Router.finishActivityIfRoot() {
    if (!hasOngoingPush()) {
        // When handleBack finds nothing to pop, the activity is finished instead.
        if (!handleBack()) {
            activity?.finish()
        }
    }
}

internal fun Router.pushControllerOnce(
    controller: Controller,
    tag: String = controller.javaClass.simpleName,
    pushChangeHandler: ControllerChangeHandler? = SimpleSwapChangeHandler(),
    popChangeHandler: ControllerChangeHandler? = SimpleSwapChangeHandler(),
) {
    // The ongoing-push guard applies only when a push handler is given; with a null handler the
    // push goes ahead.
    if (pushChangeHandler != null && hasOngoingPush()) return

    // With an empty backstack or a non-BaseScreen on top, argsEqual gets null and returns false,
    // so the push happens.
    if (!argsEqual(controller.args, topController?.args)) {
        val routerTransaction = RouterTransaction.with(controller).tag(tag)
            .pushChangeHandler(pushChangeHandler)
            .popChangeHandler(popChangeHandler)
        pushController(routerTransaction)
    }
}

internal fun Router.setRootController(controller: Controller) {
    if (hasOngoingPush()) return
    val routerTransaction = RouterTransaction.with(controller).tag(controller.javaClass.simpleName)
    replaceTopController(routerTransaction)
}

internal fun Router.pushControllerIfIdle(
    controller: Controller,
    pushChangeHandler: ControllerChangeHandler? = null,
    popChangeHandler: ControllerChangeHandler? = null,
) {
    if (hasOngoingPush()) return

    val routerTransaction = RouterTransaction.with(controller).tag(controller.javaClass.simpleName)
        .pushChangeHandler(pushChangeHandler)
        .popChangeHandler(popChangeHandler)
    // Replaces the whole backstack with this controller through setRoot instead of pushing onto
    // it.
    setRoot(routerTransaction)
}

internal fun Router.pushOrReplace(
    controller: Controller,
    tag: String = controller.javaClass.simpleName,
    pushChangeHandler: ControllerChangeHandler? = SimpleSwapChangeHandler(),
    popChangeHandler: ControllerChangeHandler? = SimpleSwapChangeHandler(),
) {
    if (pushChangeHandler != null && hasOngoingPush()) return
    val routerTransaction = RouterTransaction.with(controller).tag(tag)
        .pushChangeHandler(pushChangeHandler)
        .popChangeHandler(popChangeHandler)

    // The first controller becomes the root; later ones are pushed on top.
    if (!hasRootController()) setRoot(routerTransaction) else pushController(
        routerTransaction
    )
}

fun BaseScreen.getOrCreateScope(scopeId: String, qualifier: Qualifier): Scope {
    // The close listener is added only by the call that finds no existing scope, so a screen that
    // reuses a scope opened elsewhere does not close it.
    if (getKoin().getScopeOrNull(scopeId) == null) {
        // Close the scope together with the screen that opened it.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                getKoin().getScopeOrNull(scopeId)?.close()
            }
        })
    }
    return getKoin().getOrCreateScope(scopeId, qualifier)
}
