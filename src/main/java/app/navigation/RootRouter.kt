package app.navigation

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router

/** The activity's router: the router of the outermost controller this one is nested in. */
val Controller.rootRouter: Router
    get() = generateSequence(this) { it.parentController }.last().router
