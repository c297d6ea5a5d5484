package dispatch.results

import u4.AttachSourceKind
import u4.AttachSuccess
import u4.AttachTask

class ResultDispatch(
    private val target: DispatchTarget,
    private val result: AttachSourceKind
) : Dispatch {

    override fun dispatch() {
        // Kinds other than these two reach neither callback.
        when (result) {
            is AttachSuccess -> target.onResourceReady(result.resource())
            is AttachTask -> target.onLoadFailed(result.resource())
        }
    }

    class ResultDispatchFactory : Dispatch.Factory {
        override fun create(target: DispatchTarget, result: AttachSourceKind): Dispatch {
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
