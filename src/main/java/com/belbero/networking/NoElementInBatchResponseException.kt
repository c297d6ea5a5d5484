/*
 * Exception with the fixed message "No element in batch response" and no cause.
 */
package com.belbero.networking

class NoElementInBatchResponseException : Exception("No element in batch response")
