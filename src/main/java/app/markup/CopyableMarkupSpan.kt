/*
 * Marker interface that adds no members to MarkupSpan.
 */
package app.markup

interface CopyableMarkupSpan : MarkupSpan
