/*
 * Builds a DataPoint whose parameter and result are both lists, by returning an anonymous
 * ListOperationStore whose load, success, failure, transform and intercept hooks each just call
 * the matching lambda handed to createBuilder. The load lambda receives the HttpClient as well as
 * the parameter list. The store's policies are built from the policiesBuilder this builder holds.
 */
package datapoint

import io.ktor.client.HttpClient

internal class DefaultListStoreBuilder<P, R>(
    client: HttpClient,
    name: String,
    policiesBuilder: QueryBuilderImpl<List<P>, List<R>> = QueryBuilderImpl()
) : DataPointBuilder<List<P>, List<R>>(client, name, policiesBuilder) {
    override fun createBuilder(
        actuallyLoad: suspend (List<P>, HttpClient) -> List<R>,
        onSuccess: suspend (List<P>, Result.Success<List<R>>) -> Unit,
        onError: suspend (List<P>, Result.Error<List<R>>) -> Unit,
        interceptData: suspend (List<P>, List<R>) -> List<R>,
        interceptSuccess: suspend (List<P>, Result.Success<List<R>>) -> Result<List<R>>,
        interceptError: suspend (List<P>, Result.Error<List<R>>) -> Result<List<R>>
    ): DataPoint<List<P>, List<R>> {
        // Subclassing ListOperationStore rather than OperationStore lets a new parameter list be
        // served by, or appended to, an operation already stored.
        return object : ListOperationStore<P, R>(client, name) {

            override val policies: OperationPolicies<List<P>, List<R>> = OperationPolicies(this@DefaultListStoreBuilder.policiesBuilder)

            override suspend fun loadData(parameter: List<P>): List<R> {
                return actuallyLoad(parameter, client)
            }

            override suspend fun handleSuccess(
                parameter: List<P>,
                result: Result.Success<List<R>>
            ) {
                onSuccess.invoke(parameter, result)
            }

            override suspend fun handleFailure(
                parameter: List<P>,
                result: Result.Error<List<R>>
            ) {
                onError.invoke(parameter, result)
            }

            /**
             * Whatever list interceptData returns is what transform returns, so it can filter,
             * reorder or enrich the loaded list for a given parameter list.
             */
            override suspend fun transform(parameter: List<P>, data: List<R>): List<R> {
                return interceptData.invoke(parameter, data)
            }

            /**
             * Both intercepts return the general Result type, so a lambda may turn a success into
             * an error or an error into a success.
             */
            override suspend fun interceptSuccess(
                parameter: List<P>,
                result: Result.Success<List<R>>,
            ): Result<List<R>> {
                return interceptSuccess.invoke(parameter, result)
            }

            override suspend fun interceptFailure(
                parameter: List<P>,
                result: Result.Error<List<R>>,
            ): Result<List<R>> {
                return interceptError.invoke(parameter, result)
            }

        }
    }

}
