/*
 * Base class for types that act on a CropImageView; it keeps the view passed to the constructor in
 * a final field.
 */
package jp.dorravel.loc.torsania.app.view.CropImageView;

import android.support.annotation.NonNull;

public abstract class CropImage {
	
	@NonNull
	protected final CropImageView imageView;
	
	public CropImage(@NonNull CropImageView imageView) {
		this.imageView = imageView;
	}
	
}
