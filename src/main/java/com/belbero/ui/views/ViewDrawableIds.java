/*
 * Holds two fixed int constants named as drawable ids, nothing more.
 */
package com.belbero.ui.views;

public final class ViewDrawableIds {
    public static final int firstDrawableId = 2131230876;
    public static final int secondDrawableId = 2131231214;
}
