/*
 * Image view that scales its drawable to the available width, or to fit inside the view unless
 * cropToWidth is set. It centers the image horizontally and aligns it to the bottom padding edge.
 * The matrix is recomputed when the frame, the drawable or cropToWidth changes.
 */
package org.zenvovel.library.bookshelf.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public final class BottomFitImageView extends CoverImageView {
	public BottomFitImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initScaleType();
	}

	private void initScaleType() {
		// Matrix scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
	}

	private void updateImageMatrix() {
		final Drawable drawable = getDrawable();

		final int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		final int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Without a drawable, a positive content area or a positive intrinsic size, the previous
		// matrix is kept.
		if (drawable == null || availableWidth <= 0 || availableHeight <= 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}

		float scale = (float) availableWidth / drawable.getIntrinsicWidth();

		if (!cropToWidth) {
			scale = Math.min(scale, (float) availableHeight / drawable.getIntrinsicHeight());
		}

		final float tx = (availableWidth - drawable.getIntrinsicWidth() * scale) / 2;
		// Example: a 200x300 area and a 100x200 drawable give scale 1.5, tx 25 and ty 0. With
		// cropToWidth, scale 2 gives ty -100, which crops the top.
		final float ty = availableHeight - drawable.getIntrinsicHeight() * scale;

		final Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(Math.round(tx), Math.round(ty));
		setImageMatrix(matrix);
	}

	private boolean cropToWidth;

	public void setCropToWidth(boolean cropToWidth) {
		if (this.cropToWidth != cropToWidth) {
			this.cropToWidth = cropToWidth;
			updateImageMatrix();
		}
	}

	@Override
	protected boolean setFrame(int left, int top, int right, int bottom) {
		final boolean changed = super.setFrame(left, top, right, bottom);
		updateImageMatrix();
		return changed;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateImageMatrix();
	}
}
