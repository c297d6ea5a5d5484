package bindings

import android.view.View
import android.widget.TextView
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Each click on the view starts block in the binder's scope, in the given context. A click that
 * comes while the block of an earlier click still runs is dropped, so a slow submit runs once.
 */
fun <V : View> ViewBinder<V>.launchOnClick(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
) {
    var running: Job? = null
    view.setOnClickListener {
        if (running?.isActive != true) {
            running = binderScope.launch(context, block = block)
        }
    }
}

/** The names the screens call the click launch by. */
fun <V : View> ViewBinder<V>.launch(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
) = launchOnClick(context, block)

fun <V : View> ViewBinder<V>.launchOn(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
) = launchOnClick(context, block)

fun <V : View> ViewBinder<V>.launchIn(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
) = launchOnClick(context, block)

fun <V : View> ViewBinder<V>.launchWith(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
) = launchOnClick(context, block)

fun <V : View> ViewBinder<V>.onClickLaunch(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
) = launchOnClick(context, block)

fun <V : View> ViewBinder<V>.bindAsync(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
) = launchOnClick(context, block)

/**
 * The view is shown (VISIBLE) while predicate holds for the latest value, else removed (GONE).
 */
fun <V : View, T> Binder2<V>.visibleIf(data: Flow<T>, predicate: (T) -> Boolean) =
    bindVisibility(data, predicate)

fun <V : View, T> Binder2<V>.visibleWhen(data: Flow<T>, predicate: (T) -> Boolean) =
    bindVisibility(data, predicate)

fun <V : View, T> Binder2<V>.showWhen(data: Flow<T>, predicate: (T) -> Boolean) =
    bindVisibility(data, predicate)

fun <V : View> Binder2<V>.visible(data: Flow<Boolean>) = bindVisibility(data)

fun <V : TextView> Binder2<V>.text(data: Flow<CharSequence?>) = bindText(data)
