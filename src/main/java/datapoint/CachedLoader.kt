/*
 * Creates an OperationStore in which every hook simply calls the matching lambda given to
 * createBuilder. The caller therefore supplies loading, success and failure handling, data
 * transformation and result interception, while this class only wires them in.
 */
package datapoint

import io.ktor.client.HttpClient

internal class CachedLoader<P, R>(
    client: HttpClient,
    name: String,
    policiesBuilder: QueryBuilderImpl<P, R> = QueryBuilderImpl()
) : DataPointBuilder<P, R>(client, name, policiesBuilder) {

    override fun createBuilder(
        actuallyLoad: suspend (P, HttpClient) -> R,
        onSuccess: suspend (P, Result.Success<R>) -> Unit,
        onError: suspend (P, Result.Error<R>) -> Unit,
        interceptData: suspend (P, R) -> R,
        interceptSuccess: suspend (P, Result.Success<R>) -> Result<R>,
        interceptError: suspend (P, Result.Error<R>) -> Result<R>
    ) = object : OperationStore<P, R>(client, name) {
        // Each store this loader creates is configured from the same policiesBuilder given to the
        // loader.
        override val policies = OperationPolicies(this@CachedLoader.policiesBuilder)

        // The client this loader was created with is handed to actuallyLoad along with the
        // parameter.
        override suspend fun loadData(parameter: P): R = actuallyLoad(parameter, client)

        override suspend fun handleSuccess(parameter: P, result: Result.Success<R>) {
            onSuccess(parameter, result)
        }

        override suspend fun handleFailure(parameter: P, result: Result.Error<R>) {
            onError(parameter, result)
        }

        override suspend fun transform(parameter: P, data: R): R = interceptData(parameter, data)

        // Whatever Result the lambda returns replaces the success, so it may turn it into an
        // error.
        override suspend fun interceptSuccess(parameter: P, result: Result.Success<R>): Result<R> {
            return interceptSuccess.invoke(parameter, result)
        }

        override suspend fun interceptFailure(parameter: P, result: Result.Error<R>): Result<R> {
            return interceptError(parameter, result)
        }

    }

}
