/*
 * Marker interface that extends MarkupSpan and has no members of its own.
 */
package app.markup

interface PlainMarkerSpan : MarkupSpan
