/*
 * Single-method contract for any object that can supply a graphics Matrix.
 */
package jp.dorravel.loc.torsania.app.view.CropImageView;

import android.graphics.Matrix;

public interface ImageMaths {
	public Matrix getMatrix();
}
