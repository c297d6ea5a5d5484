/*
 * Builds an Android RemoteAction by passing the icon, title, content description and PendingIntent
 * straight to its constructor, in that order.
 */
package app.calls.utils;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;

public final class RemoteActionFactory {
    public static RemoteAction createRemoteAction(Icon icon, CharSequence title, CharSequence contentDescription, PendingIntent intent) {
        return new RemoteAction(icon, title, contentDescription, intent);
    }
}
