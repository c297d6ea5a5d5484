/*
 * Holds two fixed int constants named as style ids, nothing more.
 */
package com.belbero.ui.views;

public final class ViewStyleIds {
    public static final int firstStyleId = 2132083037;
    public static final int secondStyleId = 2132083040;
}
