/*
 * Draws one image, either a Picture or a Bitmap, over the reader's page background, and lets the
 * user pan it with one finger and zoom it with two. onTouchEvent routes each event by pointer
 * count to the drag or pinch handler. These handlers update the shared offsetX, offsetY and scale
 * fields and request a redraw. onDraw turns that state into a destination rectangle for a picture,
 * or a source and destination rectangle pair for a bitmap. Offsets are kept in image pixels, with
 * 0 meaning centered, so they stay valid when the scale changes. When both images are set, the
 * picture is used everywhere.
 */
package org.zenvovel.app.image;

import app.fonts.PageRenderer;

import app.reader.display.ColorProfile;
import settings.DisplayPreferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.zenvovel.eink.EinkDrawing;

final class ImageView extends View {
	private final Paint paint = new Paint();
	/**
	 * Assigned from outside the view and read while drawing and panning; volatile so a newly
	 * assigned image is seen by the drawing thread.
	 */
	volatile Bitmap bitmap;
	volatile Picture picture;

	/**
	 * Pan offset in image pixels, measured from the centered position.
	 */
	private volatile int offsetX = 0;
	private volatile int offsetY = 0;
	private volatile float scale = 1f;

	/**
	 * Squared finger distance at the start of the current pinch, or -1 when no pinch baseline is
	 * set.
	 */
	private float pinchDistance = -1;
	private float pinchStartScale;

	private boolean dragging;

	private int lastX;
	private int lastY;

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean handlePinch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN: {
				final float dx = event.getX(0) - event.getX(1);
				final float dy = event.getY(0) - event.getY(1);
				// This is a squared distance, floored at 10 so the later ratio never divides by
				// zero.
				final float distance = Math.max(dx * dx + dy * dy, 10f);
				pinchDistance = distance;
				pinchStartScale = scale;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				final float dx = event.getX(0) - event.getX(1);
				final float dy = event.getY(0) - event.getY(1);
				final float distance = Math.max(dx * dx + dy * dy, 10f);
				// A move without a POINTER_DOWN seen before it only records the baseline.
				if (pinchDistance < 0) {
					pinchDistance = distance;
					pinchStartScale = scale;
				} else {
					// Both values are squared distances, so the square root of their ratio is the
					// ratio of real distances. For example, fingers moving from 100 to 200 pixels
					// apart turn 40000/10000 into a factor of 2.
					scale = pinchStartScale *
							(float) Math.sqrt(distance / pinchDistance);
					postInvalidate();
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				pinchDistance = -1;
				break;
		}
		return true;
	}

	private boolean handleDrag(MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragging = true;
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					// The move is divided by scale to turn screen pixels into image pixels: at
					// scale 2, a 10 pixel finger move pans by 5.
					panBy((int) ((x - lastX) / scale), (int) ((y - lastY) / scale));
				}
				// A move that arrives without an earlier DOWN only sets the anchor for the next
				// move.
				dragging = true;
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
				dragging = false;
				break;
		}
		return true;
	}

	private void panBy(int dx, int dy) {
		int imageWidth;
		int imageHeight;
		final Picture _picture = picture;
		final Bitmap _bitmap = bitmap;
		// The size comes from whichever image onDraw will draw, picture first; with neither image,
		// or with a recycled bitmap, there is nothing to pan.
		if (_picture != null) {
			imageWidth = _picture.getWidth();
			imageHeight = _picture.getHeight();
		} else if (_bitmap != null && !_bitmap.isRecycled()) {
			imageWidth = _bitmap.getWidth();
			imageHeight = _bitmap.getHeight();
		} else {
			return;
		}
		// Visible area measured in image pixels.
		final int viewWidth = (int) (getWidth() / scale);
		final int viewHeight = (int) (getHeight() / scale);
		final int newOffsetX;
		final int newOffsetY;
		if (viewWidth < imageWidth) {
			// Example: an image 1000 wide in a view 600 wide at scale 1 gives a limit of 200, so
			// offsetX stays within -200..200. An axis where the image fits keeps its current
			// offset.
			final int limitX = (imageWidth - viewWidth) / 2;
			newOffsetX = Math.max(-limitX, Math.min(limitX, offsetX + dx));
		} else {
			newOffsetX = offsetX;
		}
		if (viewHeight < imageHeight) {
			final int limitY = (imageHeight - viewHeight) / 2;
			newOffsetY = Math.max(-limitY, Math.min(limitY, offsetY + dy));
		} else {
			newOffsetY = offsetY;
		}
		// Redraw only on a real change, so dragging against the clamp causes no redraws.
		if (newOffsetX != offsetX || newOffsetY != offsetY) {
			offsetX = newOffsetX;
			offsetY = newOffsetY;
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();

		// Used only to paint the same background as reader pages, sized to the whole view.
		final var pageRenderer = new PageRenderer(getContext(),
				new PageRenderer.RenderSize(width, height, width, height, 0, 0),
				0
		);
		final var colorProfile = ColorProfile.fromSettings(getContext());
		pageRenderer.drawBackground(canvas, colorProfile);

		// The filter is set on paint, which is passed only to the bitmap draw below; the picture
		// is drawn without it.
		if (DisplayPreferences.instanceFor(getContext()).invertColors.isEnabled() && !colorProfile.isDarkBackground()) {
			paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
					-1, 0, 0, 1, 0,
					0, -1, 0, 1, 0,
					0, 0, -1, 1, 0,
					1, 1, 1, 1, 0
			})));
		} else {
			paint.setColorFilter(null);
		}

		// Each volatile field is read once, so the null and recycled checks and the drawing use
		// the same objects.
		final Picture _picture = picture;
		final Bitmap _bitmap = bitmap;
		if (_picture != null) {
			final float scaledWidth = _picture.getWidth() * scale;
			final float scaledHeight = _picture.getHeight() * scale;
			// The picture is centered, then shifted by the offset converted back to screen pixels.
			final float left = (width - scaledWidth) / 2 + offsetX * scale;
			final float top = (height - scaledHeight) / 2 + offsetY * scale;
			EinkDrawing.drawPicture(canvas, _picture, new RectF(left, top, left + scaledWidth, top + scaledHeight));
		} else if (_bitmap != null && !_bitmap.isRecycled()) {
			final int scaledWidth = (int) (_bitmap.getWidth() * scale);
			final int scaledHeight = (int) (_bitmap.getHeight() * scale);
			// Starts as a view-sized window of the bitmap at the current scale, with its top-left
			// corner at the origin. Each axis is then either fitted or scrolled.
			final Rect fromRect = new Rect(0, 0, (int) (width / scale), (int) (height / scale));
			final Rect toRect = new Rect(0, 0, width, height);
			// When the whole bitmap width fits, all columns are taken and centered; for example, a
			// 300 wide bitmap at scale 1 in a 600 wide view lands at 150..450.
			if (scaledWidth <= width) {
				fromRect.left = 0;
				fromRect.right = _bitmap.getWidth();
				toRect.left = (width - scaledWidth) / 2;
				toRect.right = toRect.left + scaledWidth;
			} else {
				// Example: bitmap 1000, view 600, scale 1 gives maxOffsetX 400. So offsetX 0
				// starts the window at 200, offsetX 200 at 0, and offsetX -200 at 400, which
				// matches the clamp in panBy.
				final int maxOffsetX = _bitmap.getWidth() - (int) (width / scale);
				fromRect.left = Math.min(maxOffsetX, Math.max(maxOffsetX / 2 - offsetX, 0));
				fromRect.right += fromRect.left;
			}
			if (scaledHeight <= height) {
				fromRect.top = 0;
				fromRect.bottom = _bitmap.getHeight();
				toRect.top = (height - scaledHeight) / 2;
				toRect.bottom = toRect.top + scaledHeight;
			} else {
				final int maxOffsetY = _bitmap.getHeight() - (int) (height / scale);
				fromRect.top = Math.min(maxOffsetY, Math.max(maxOffsetY / 2 - offsetY, 0));
				fromRect.bottom += fromRect.top;
			}
			EinkDrawing.drawBitmap(canvas, _bitmap, fromRect, new RectF(toRect), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Three or more pointers return false, leaving the event unhandled.
		switch (event.getPointerCount()) {
			case 1:
				return handleDrag(event);
			case 2:
				return handlePinch(event);
			default:
				return false;
		}
	}
}
