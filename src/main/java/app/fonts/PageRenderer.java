package app.fonts;

import app.reader.display.ColorProfile;

import font.FontDescriptor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import androidx.core.graphics.BlendModeCompat;
import androidx.core.graphics.PaintCompat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import geometry.RegionPainter;

/**
 * The text paint context of the reader's pages: it measures and draws strings, fills the page
 * background from a colour profile, draws images and the outlines of highlighted regions. It
 * covers one area of the view (RenderSize), and each draw call takes the Canvas to paint on.
 */
public class PageRenderer {
	/**
	 * How a highlight or an image is laid over the page: darken on light backgrounds, lighten on
	 * dark ones; none draws it as it is.
	 */
	public enum BlendMode {
		none, darken, lighten
	}

	/**
	 * How the wallpaper bitmap fills the page: repeated as it is, or repeated as a 2x2 tile of
	 * itself and its mirror images so that the edges meet.
	 */
	public enum FillMode {
		tile, tileMirror
	}

	/**
	 * The geometry of a paint context: size is the whole view, width and height the painted area,
	 * left and top its place in the view.
	 */
	public static final class RenderSize {
		public final RegionPainter size;
		public final int width;
		public final int height;
		public final int left;
		public final int top;

		public RenderSize(int fullWidth, int fullHeight, int width, int height, int left, int top) {
			this.size = new RegionPainter(fullWidth, fullHeight);
			this.width = width;
			this.height = height;
			this.left = left;
			this.top = top;
		}
	}

	/**
	 * Typefaces made from font files, by path, shared by all contexts.
	 */
	private static final Map<String, Typeface> ourFileTypefaces = new HashMap<String, Typeface>();

	protected final Context myContext;
	protected final RenderSize mySize;
	/**
	 * Vertical shift of the page content, in pixels; the wallpaper moves with it.
	 */
	protected final int myScrollOffset;
	private final Paint myTextPaint = new Paint();
	private final Paint myLinePaint = new Paint();
	private final Paint myFillPaint = new Paint();
	private final Paint myImagePaint = new Paint();
	private int mySpaceWidth = -1;
	private int myTextHeight = -1;
	private int myDescent = -1;

	public PageRenderer(Context context, RenderSize size, int scrollOffset) {
		myContext = context;
		mySize = size;
		myScrollOffset = scrollOffset;
		myTextPaint.setLinearText(false);
		myTextPaint.setAntiAlias(true);
		myTextPaint.setSubpixelText(true);
		myTextPaint.setColor(0xFF000000);
		myLinePaint.setStyle(Paint.Style.STROKE);
		myLinePaint.setAntiAlias(true);
		myFillPaint.setAntiAlias(true);
		myImagePaint.setFilterBitmap(true);
	}

	/**
	 * Width of the painted area.
	 */
	public final int getWidth() {
		return mySize.width;
	}

	/**
	 * Height of the painted area.
	 */
	public final int getHeight() {
		return mySize.height;
	}

	/**
	 * Paints the page background of the profile: its wallpaper, tiled from the view's top-left
	 * corner (so areas of one view join up), or else its background colour.
	 */
	public void drawBackground(Canvas canvas, ColorProfile profile) {
		final Bitmap wallpaper = profile.loadWallpaperBitmap();
		if (wallpaper != null && wallpaper.getWidth() > 0 && wallpaper.getHeight() > 0) {
			final Paint paint = new Paint();
			final BitmapShader shader = new BitmapShader(wallpaper, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			final Matrix matrix = new Matrix();
			matrix.setTranslate(-mySize.left, -mySize.top - myScrollOffset);
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
			canvas.drawRect(0, 0, mySize.width, mySize.height, paint);
		} else {
			fillBackground(canvas, profile.backgroundColor.getLong());
		}
	}

	/**
	 * Fills the whole area with one colour; an unset colour (see util.ColorUtils) paints nothing.
	 */
	public void fillBackground(Canvas canvas, long color) {
		if (!isColor(color)) {
			return;
		}
		final Paint paint = new Paint();
		paint.setColor(toArgb(color, 255));
		canvas.drawRect(0, 0, mySize.width, mySize.height, paint);
	}

	public void setTextColor(long color) {
		if (isColor(color)) {
			myTextPaint.setColor(toArgb(color, 255));
		}
	}

	public void setLineColor(long color) {
		if (isColor(color)) {
			myLinePaint.setColor(toArgb(color, 255));
		}
	}

	public void setFillColor(long color) {
		setFillColor(color, 255);
	}

	/**
	 * alpha 0..255 replaces the colour's own alpha.
	 */
	public void setFillColor(long color, int alpha) {
		if (isColor(color)) {
			myFillPaint.setColor(toArgb(color, alpha));
		}
	}

	/**
	 * Sets how fills combine with what is under them; null is plain drawing. Returns whether the
	 * mode is supported here.
	 */
	public boolean setBlendMode(BlendModeCompat mode) {
		return PaintCompat.setBlendMode(myFillPaint, mode);
	}

	/**
	 * Picks the first of the families that gives a typeface, in the given size (px) and style.
	 */
	public void setFont(List<FontDescriptor> families, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough, boolean vertical) {
		final int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
		Typeface typeface = null;
		if (families != null) {
			// A file that matches the style wins over the first usable one.
			FontDescriptor chosen = null;
			for (FontDescriptor descriptor : families) {
				if (descriptor.path != null && new File(descriptor.path).isFile()) {
					if (chosen == null || (descriptor.bold == bold && descriptor.italic == italic && (chosen.bold != bold || chosen.italic != italic))) {
						chosen = descriptor;
					}
				}
			}
			if (chosen != null) {
				typeface = fileTypeface(chosen.path);
				if (typeface != null && (chosen.bold != bold || chosen.italic != italic)) {
					typeface = Typeface.create(typeface, style);
				}
			}
			if (typeface == null) {
				for (FontDescriptor descriptor : families) {
					if (descriptor.family != null && descriptor.family.length() > 0) {
						typeface = Typeface.create(descriptor.family, style);
						break;
					}
				}
			}
		}
		if (typeface == null) {
			typeface = Typeface.defaultFromStyle(style);
		}
		myTextPaint.setTypeface(typeface);
		// Styles the typeface lacks are faked.
		final int missing = style & ~typeface.getStyle();
		myTextPaint.setFakeBoldText((missing & Typeface.BOLD) != 0);
		myTextPaint.setTextSkewX((missing & Typeface.ITALIC) != 0 ? -0.25f : 0f);
		myTextPaint.setTextSize(size);
		myTextPaint.setUnderlineText(underline);
		myTextPaint.setStrikeThruText(strikeThrough);
		myTextPaint.setElegantTextHeight(vertical);
		mySpaceWidth = -1;
		myTextHeight = -1;
		myDescent = -1;
	}

	private static Typeface fileTypeface(String path) {
		synchronized (ourFileTypefaces) {
			if (ourFileTypefaces.containsKey(path)) {
				return ourFileTypefaces.get(path);
			}
			Typeface typeface;
			try {
				typeface = Typeface.createFromFile(path);
			} catch (RuntimeException e) {
				typeface = null;
			}
			ourFileTypefaces.put(path, typeface);
			return typeface;
		}
	}

	public int stringWidth(String text) {
		return stringWidth(text.toCharArray(), 0, text.length());
	}

	public int stringWidth(char[] text, int offset, int length) {
		if (length <= 0) {
			return 0;
		}
		return (int) (myTextPaint.measureText(text, offset, length) + 0.5f);
	}

	public int getSpaceWidth() {
		if (mySpaceWidth == -1) {
			mySpaceWidth = (int) (myTextPaint.measureText(" ", 0, 1) + 0.5f);
		}
		return mySpaceWidth;
	}

	/**
	 * Height of a line of text above the baseline: the font's ascent.
	 */
	public int getTextHeight() {
		if (myTextHeight == -1) {
			myTextHeight = (int) (-myTextPaint.ascent() + 0.5f);
		}
		return myTextHeight;
	}

	/**
	 * Depth of the font below the baseline.
	 */
	public int getDescent() {
		if (myDescent == -1) {
			myDescent = (int) (myTextPaint.descent() + 0.5f);
		}
		return myDescent;
	}

	/**
	 * Draws text with its baseline at y.
	 */
	public void drawString(Canvas canvas, int x, int y, String text) {
		drawText(canvas, x, y, text.toCharArray(), 0, text.length());
	}

	public void drawText(Canvas canvas, int x, int y, char[] text, int offset, int length) {
		if (length > 0) {
			canvas.drawText(text, offset, length, x, y, myTextPaint);
		}
	}

	public void drawText(Canvas canvas, int x, int y, String text, int offset, int length) {
		drawText(canvas, x, y, text.toCharArray(), offset, length);
	}

	/**
	 * Draws the bitmap scaled into rect. darken and lighten blend it into the page so that its
	 * white (or black) background takes the page's colour; smooth filters the scaled pixels.
	 */
	public void drawImage(Canvas canvas, Bitmap bitmap, RectF rect, BlendMode mode, boolean smooth) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		myImagePaint.setFilterBitmap(smooth);
		if (mode == BlendMode.darken) {
			myImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		} else if (mode == BlendMode.lighten) {
			myImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
		} else {
			myImagePaint.setXfermode(null);
		}
		canvas.drawBitmap(bitmap, null, rect, myImagePaint);
	}

	public void drawLine(Canvas canvas, int x0, int y0, int x1, int y1) {
		canvas.drawLine(x0, y0, x1, y1, myLinePaint);
	}

	public void fillRectangle(Canvas canvas, int left, int top, int right, int bottom) {
		canvas.drawRect(Math.min(left, right), Math.min(top, bottom), Math.max(left, right) + 1, Math.max(top, bottom) + 1, myFillPaint);
	}

	public void drawOutline(Canvas canvas, int left, int top, int right, int bottom) {
		canvas.drawRect(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom), myLinePaint);
	}

	public void fillPolygon(Canvas canvas, int[] xs, int[] ys) {
		canvas.drawPath(polygon(xs, ys), myFillPaint);
	}

	public void drawPolygonOutline(Canvas canvas, int[] xs, int[] ys) {
		canvas.drawPath(polygon(xs, ys), myLinePaint);
	}

	private static Path polygon(int[] xs, int[] ys) {
		final Path path = new Path();
		final int count = Math.min(xs.length, ys.length);
		if (count > 0) {
			path.moveTo(xs[0], ys[0]);
			for (int i = 1; i < count; i++) {
				path.lineTo(xs[i], ys[i]);
			}
			path.close();
		}
		return path;
	}

	private static boolean isColor(long color) {
		return (color & ~0xFFFFFFFFL) == 0;
	}

	/**
	 * A packed colour with its alpha replaced; colours saved without alpha count as opaque.
	 */
	private static int toArgb(long color, int alpha) {
		return ((alpha & 0xFF) << 24) | (int) (color & 0xFFFFFF);
	}
}
