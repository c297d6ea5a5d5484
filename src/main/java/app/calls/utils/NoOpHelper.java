/*
 * Provides a static method that does nothing, taking and returning nothing.
 */
package app.calls.utils;

public final class NoOpHelper {
    public static void noOp() {
    }
}
