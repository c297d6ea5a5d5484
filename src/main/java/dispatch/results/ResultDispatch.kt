/*
 * Implements a Coil transition that plays no animation and passes the finished request result
 * straight to its target: a success image goes to onSuccess, an error image to onError. The nested
 * factory creates one such transition for each target and result pair.
 */
package dispatch.results

import coil3.request.ErrorResult
import coil3.request.ImageResult
import coil3.request.SuccessResult
import coil3.transition.Transition
import coil3.transition.TransitionTarget

class ResultDispatch(
    private val target: TransitionTarget,
    private val result: ImageResult
) : Transition {

    override fun transition() {
        when (result) {
            is SuccessResult -> target.onSuccess(result.image)
            is ErrorResult -> target.onError(result.image)
        }
    }

    class ResultDispatchFactory : Transition.Factory {
        override fun create(target: TransitionTarget, result: ImageResult): Transition {
            return ResultDispatch(target, result)
        }

        /**
         * Equality is by type alone, so any two ResultDispatchFactory instances are equal,
         * consistent with the class-based hashCode below.
         */
        override fun equals(other: Any?): Boolean {
            return other is ResultDispatchFactory
        }

        override fun hashCode(): Int {
            return ResultDispatchFactory::class.java.hashCode()
        }
    }

}
