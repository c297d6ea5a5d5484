/*
 * Returns a newly constructed PictureInPictureParams.Builder on each call, for callers to
 * configure.
 */
package app.calls.utils;

import android.app.PictureInPictureParams;

public final class PictureInPictureParamsFactory {
    public static PictureInPictureParams.Builder createBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
