// Stand-in for the Repro SDK's image helpers (io.repro.android.util.ImageUtils): dp to device
// pixels, and the size that fits an image to a width.
package io.repro.android.util;

import android.content.Context;

public final class ImageUtils {

    public enum ScaleType {
        /** The target's width, with the height that keeps the image's proportions. */
        FIT_TO_WIDTH_SCALE
    }

    public static final class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** Both sides are at least one pixel. */
        public boolean isValid() {
            return width > 0 && height > 0;
        }
    }

    private ImageUtils() {
    }

    public static int toDevicePixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The bounds of [source] scaled to [target] as [type] says; not valid when either is not. */
    public static Size calculateBounds(Size source, Size target, ScaleType type) {
        if (!source.isValid() || !target.isValid()) {
            return new Size(0, 0);
        }
        // FIT_TO_WIDTH_SCALE, the one type
        return new Size(target.getWidth(), Math.round((float) source.getHeight() * target.getWidth() / source.getWidth()));
    }
}
