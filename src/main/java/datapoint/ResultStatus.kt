/*
 * Three states a result can be in: success, error or still loading.
 */
package datapoint

enum class ResultStatus {
    SUCCESS, ERROR, LOADING
}
