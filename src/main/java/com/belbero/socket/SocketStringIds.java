/*
 * Holds two fixed int constants named as string ids, with no behaviour.
 */
package com.belbero.socket;

public final class SocketStringIds {
    public static final int firstStringId = 2132018849;
    public static final int secondStringId = 2132018850;
}
