package datapoint

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class DataPoint<Parameter, RemoteData, Data>(

) {

    // Cancels the operation's job once its cancel signal reports true.
    private fun CoroutineScope.maybeWatchCanceler(
        operation: Operation<Parameter, RemoteData, Data>,
        uuid: UUID
    ): Job = launch {

        val cancelSignal = operation.policies.cancelSignal(policies)

        if (cancelSignal != null) {

            // Suspends until the signal emits true; if it completes without true, first throws and
            // the job is not cancelled.
            cancelSignal.first { it }

            operation.job.cancel()

        }

    }

    // Resolves the parameter (falling back to the operation's own), then executes either
    // right away or on the first start signal, publishing the result to the operation.
    private fun CoroutineScope.runOperation(
        operation: Operation<Parameter, RemoteData, Data>,
        uuid: UUID
    ): Job = launch {

        // Any exception from resolveParameter, including cancellation, falls back to the
        // operation's stored parameter.
        val parameter = runCatching { resolveParameter(uuid) }.getOrDefault(operation.parameter)

        val startSignal = operation.policies.startSignal(parameter, policies)

        if (startSignal != null) {

            // Repeated signal values are dropped, and a newer value cancels an execution still
            // running for the previous one.
            startSignal.distinctUntilChanged().collectLatest {

                if (it) {

                    operation.results.emit(executeFor(uuid, parameter, parentIndex = 0))

                    // Cancels the running block right after the result is published.
                    currentCoroutineContext().cancel()

                }

            }

        } else {

            operation.results.emit(executeFor(uuid, parameter, parentIndex = 0))

        }

    }

    /**
     * Maps raw results through transform with the given parameter; codes and apiErrors pass
     * through.
     */
    private fun operationResultFor(
        operation: Operation<Parameter, RemoteData, Data>,
        parameter: Parameter
    ): Flow<Result<Data>> = operation.results.map {

        // Blank messages become null, and absent partialData stays null.
        when (it) {

            is Result.Success -> Result.Success(
                data = transform(parameter, it.data),
                code = it.code,
                message = it.message.takeUnless { it.isNullOrBlank() }
            )
            is Result.Loading -> Result.Loading(it.partialData?.let { transform(parameter, it) })
            is Result.Error -> Result.Error(
                error = it.error,
                partialData = it.partialData?.let { transform(parameter, it) },
                apiErrors = it.apiErrors,
                code = it.code,
                message = it.message.takeUnless { it.isNullOrBlank() }
            )

        }

    }

}
