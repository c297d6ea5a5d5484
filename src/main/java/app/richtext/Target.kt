/*
 * Sealed root of the target variants, letting a when over its subclasses be exhaustive.
 */
package app.richtext

sealed class Target
