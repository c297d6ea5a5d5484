/*
 * Declares a marker interface that extends MarkupSpan and adds no members of its own.
 */
package app.markup

interface MarkupSpanSource : MarkupSpan
