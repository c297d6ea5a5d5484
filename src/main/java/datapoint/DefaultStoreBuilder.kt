/*
 * Builds a DataPoint for single parameters and results by returning an anonymous OperationStore
 * whose hooks each call the matching lambda given to createBuilder. It is the non-list counterpart
 * of DefaultListStoreBuilder: lookup uses OperationStore's own matching rather than list merging.
 * The store's policies are built from the builder's policiesBuilder.
 */
package datapoint

import io.ktor.client.HttpClient

internal class DefaultStoreBuilder<P, R>(
    client: HttpClient, name: String,
    policiesBuilder: QueryBuilderImpl<P, R> = QueryBuilderImpl()
) : DataPointBuilder<P, R>(client, name, policiesBuilder) {
    override fun createBuilder(
        actuallyLoad: suspend (P, HttpClient) -> R,
        onSuccess: suspend (P, Result.Success<R>) -> Unit,
        onError: suspend (P, Result.Error<R>) -> Unit,
        interceptData: suspend (P, R) -> R,
        interceptSuccess: suspend (P, Result.Success<R>) -> Result<R>,
        interceptError: suspend (P, Result.Error<R>) -> Result<R>
    ): DataPoint<P, R> {
        return object : OperationStore<P, R>(client, name) {
            override val policies: OperationPolicies<P, R> = OperationPolicies(this@DefaultStoreBuilder.policiesBuilder)

            override suspend fun loadData(parameter: P): R {
                // actuallyLoad receives the HttpClient, so the load lambda does not have to
                // capture a client of its own.
                return actuallyLoad(parameter, client)
            }

            override suspend fun handleSuccess(parameter: P, result: Result.Success<R>) {
                onSuccess.invoke(parameter, result)
            }

            override suspend fun handleFailure(parameter: P, result: Result.Error<R>) {
                onError.invoke(parameter, result)
            }

            override suspend fun transform(parameter: P, data: R): R {
                return interceptData.invoke(parameter, data)
            }

            /**
             * These return a Result rather than the Success or Error passed in, so either
             * intercept can change the kind of result.
             */
            override suspend fun interceptSuccess(parameter: P, result: Result.Success<R>): Result<R> {
                return interceptSuccess.invoke(parameter, result)
            }

            override suspend fun interceptFailure(parameter: P, result: Result.Error<R>): Result<R> {
                return interceptError.invoke(parameter, result)
            }

        }
    }
}
