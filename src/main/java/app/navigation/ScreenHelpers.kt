package app.navigation

import app.extensions.android.Disposable
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import org.koin.core.parameter.ParametersDefinition

/**
 * The screen's view model from the root Koin scope, made on first use with the given parameters;
 * a view model that is Disposable is destroyed together with the screen.
 */
inline fun <reified T : Any> BaseScreen.viewModel(
    noinline parameters: ParametersDefinition? = null,
): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) {
    val model = getKoin().get<T>(null, parameters)
    if (model is Disposable) {
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.destroy()
            }
        })
    }
    model
}

/**
 * Back navigation of one screen: each call pops the screen (or the given controller) off its
 * router.
 */
class ScreenNavigator(private val screen: BaseScreen) {
    fun goBack() = pop()

    fun navigateUp() = pop()

    fun pop() = pop(screen)

    fun pop(controller: Controller) {
        controller.router.popController(controller)
    }
}

val BaseScreen.navigator: ScreenNavigator get() = ScreenNavigator(this)

fun BaseScreen.navigator(): ScreenNavigator = ScreenNavigator(this)

/**
 * Pops everything above the nearest entry tagged tag (screens are tagged with their class name
 * when pushed); false when no entry has that tag.
 */
fun Router.popTo(tag: String): Boolean = popToTag(tag)

/**
 * Pops everything above the nearest controller matching predicate; false when none matches.
 */
fun Router.popTo(predicate: (Controller) -> Boolean): Boolean = popToMatching(predicate = predicate)

/** The context of the screen's view while it has one, else null. */
fun Controller.getViewContext(): android.content.Context? = view?.context
