/*
 * Chooses an ImageMaths implementation from the running Android API level, so callers get one
 * object whatever the device version.
 */
package jp.dorravel.loc.torsania.app.view.CropImageView;

import android.os.Build;
import android.support.annotation.NonNull;

public class ImageMathsFactory {
    public ImageMaths getImageMaths(@NonNull CropImageView imageView) {
        // JELLY_BEAN_MR2 is API 18, so any level from 17 down takes the pre-18 class.
        boolean preApi18 = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
        return preApi18 ? new PreApi18CropImage(imageView) : new API18Image(imageView);
    }
}
