package app.navigation

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction

/**
 * Pushes the controller, tagged with its class name, with the default change handlers.
 */
fun Router.pushController(controller: Controller) {
    pushController(RouterTransaction.with(controller).tag(controller.javaClass.simpleName))
}

/**
 * Pushes a screen with the slide and fade transition both ways.
 */
fun Router.pushScreen(controller: Controller) {
    pushController(
        RouterTransaction.with(controller).tag(controller.javaClass.simpleName)
            .pushChangeHandler(SlideFadeTransition())
            .popChangeHandler(SlideFadeTransition())
    )
}

/**
 * Navigates to the controller: pushed like pushScreen.
 */
fun Router.navigate(controller: Controller) = pushScreen(controller)

/**
 * Same as [pushController] for callers that pass the router as an argument.
 */
@JvmName("pushControllerTo")
fun pushController(router: Router, controller: Controller) = router.pushController(controller)

/**
 * Makes the controller the router's root, tagged with its class name; the backstack is replaced.
 */
fun Router.setRootScreen(controller: Controller) {
    setRoot(RouterTransaction.with(controller).tag(controller.javaClass.simpleName))
}

/**
 * Same as [Router.setRootController] (the top entry swapped) for callers that pass the router.
 */
@JvmName("setRootControllerOf")
fun setRootController(router: Router, controller: Controller) = router.setRootController(controller)
