/*
 * Returns the calling thread's id from Thread.currentThread().
 */
package util.threads

fun currentThreadId(): Long = Thread.currentThread().id
