package dispatch.results

import coil3.request.ErrorResult as AttachTask
import coil3.request.ImageResult as AttachSourceKind
import coil3.request.SuccessResult as AttachSuccess
import coil3.transition.Transition as Dispatch
import coil3.transition.TransitionTarget

class ResultDispatch(
    private val target: TransitionTarget,
    private val result: AttachSourceKind
) : Dispatch {

    override fun transition() {
        // Kinds other than these two reach neither callback.
        when (result) {
            is AttachSuccess -> target.onSuccess(result.image)
            is AttachTask -> target.onError(result.image)
        }
    }

    class ResultDispatchFactory : Dispatch.Factory {
        override fun create(target: TransitionTarget, result: AttachSourceKind): Dispatch {
            return ResultDispatch(target, result)
        }

        /**
         * All factories are equal, matching the hashCode shared by every instance.
         */
        override fun equals(other: Any?): Boolean {
            return other is ResultDispatchFactory
        }

        override fun hashCode(): Int {
            return ResultDispatchFactory::class.java.hashCode()
        }
    }

}
