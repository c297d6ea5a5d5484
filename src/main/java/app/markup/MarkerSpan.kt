/*
 * Marker interface that tags markup spans as marker spans and adds no members.
 */
package app.markup

interface MarkerSpan : MarkupSpan
