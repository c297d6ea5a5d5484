/*
 * Holds two fixed int constants named as string ids for views.
 */
package com.belbero.ui.views;

public final class ViewStringIds {
    public static final int firstStringId = 2132018651;
    public static final int secondStringId = 2132018652;
}
