/*
 * Zooms and pans a page image inside the reader view. setPage binds the controller to the current
 * image and view size and restores a per-book saved zoom. Between enterZoom and endZoom, zoomAt
 * and pan change scale and offsets, clamp them to the view and repaint. draw paints the whole
 * image scaled, then overlays a sharper crop of the visible part. That crop is decoded off the
 * main thread once no gesture has occurred for 100 ms, and a generation counter discards results
 * made stale by later moves. endZoom and reset save the scale, the fit-width flag and the view
 * centre as image fractions in a tab-separated string setting.
 */
package app.reader.ui;

import app.fonts.PageRenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.eink.EinkDrawing;
import org.zenvovel.image.BitmapLoader;
import org.zenvovel.image.DecodedBitmap;
import org.zenvovel.image.FileImage;
import org.zenvovel.image.ImageManager;
import org.zenvovel.text.view.ImageRect;

import settings.ContentConfigStore;
import settings.StringSetting;

public final class ImageZoomController {
    private static final ThreadPoolExecutor renderExecutor;

    static {
        // One worker thread, a queue of one and discard-oldest: at most one render runs and one
        // waits, and a newer request replaces the waiting one. The idle thread ends after 30
        // seconds.
        renderExecutor = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Flag 2 is Paint.FILTER_BITMAP_FLAG, which smooths scaled bitmaps.
     */
    private final Paint paint = new Paint(2);
    private final ReaderView host;
    private final Runnable updateTask;
    private float scale = 1.0F;
    private float offsetX;
    private float offsetY;
    private boolean fitWidth;
    /**
     * Volatile because the render thread reads it while cancelRender increments it on the main
     * thread.
     */
    private volatile int generation;
    private boolean zooming;
    private ImageRect page;
    private DecodedBitmap cachedImage;
    private Runnable pendingRender;
    /**
     * setPage always sets this to 0, but all the geometry still takes it into account.
     */
    private int viewTop;
    private int mainAreaHeight;
    private int viewWidth;
    private int viewHeight;
    private String bookKey;
    private String fileKey;
    private StringSetting savedZoom;
    private String savedZoomState;
    private Bitmap bitmap;

    ImageZoomController(ReaderView host) {
        // Posted with a delay by scheduleUpdate; each repost replaces the previous one.
        this.updateTask = () -> this.scheduleRender();
        this.host = host;
    }

    /**
     * Keeps the scaled image inside the view. At about scale 1 it snaps back to the image's own
     * bounds. Horizontally, an image narrower than the view is centred; a wider one keeps offsetX
     * between viewWidth minus extent and 0 (view 1000, extent 1500 gives -500 to 0). Vertically,
     * an image that fits the main area aligns with its top bound; a taller one is clamped between
     * viewTop+mainAreaHeight-extent and viewTop.
     */
    private void clampOffsets() {
        RectF bounds = this.page.bounds;
        // The 1.001 tolerance absorbs float error left by repeated zoom factors.
        if (this.scale <= 1.001F) {
            this.scale = 1.0F;
            this.offsetX = bounds.left;
            this.offsetY = bounds.top;
        } else {
            float xExtent = bounds.width() * this.scale;
            float yExtent = bounds.height() * this.scale;
            float xMargin = (float) this.viewWidth - xExtent;
            if (xExtent <= (float) this.viewWidth) {
                this.offsetX = xMargin / 2.0F;
            } else {
                this.offsetX = Math.min(0.0F, Math.max(xMargin, this.offsetX));
            }

            float yMargin = (float) (this.viewTop + this.mainAreaHeight) - yExtent;
            if (yExtent <= (float) this.mainAreaHeight) {
                this.offsetY = bounds.top;
            } else {
                this.offsetY = Math.min((float) this.viewTop, Math.max(yMargin, this.offsetY));
            }
        }
    }

    private void scheduleRender() {
        if (this.page != null && !this.zooming && this.scale != 1.0F) {
            // The generation and page are captured so that a render finishing after a later move
            // can be recognised and dropped.
            int currentGeneration = this.generation;
            ImageRect currentPage = this.page;
            float worldWidth = currentPage.bounds.width() * this.scale;
            float worldHeight = currentPage.bounds.height() * this.scale;
            // visible part of the image, in fractions of its size
            RectF source = new RectF(Math.max(0.0F, -this.offsetX / worldWidth), Math.max(0.0F, ((float) this.viewTop - this.offsetY) / worldHeight), Math.min(1.0F, ((float) this.viewWidth - this.offsetX) / worldWidth), Math.min(1.0F, ((float) this.viewHeight - this.offsetY) / worldHeight));
            // Output size is the visible fraction times the scaled size, with at least 1 pixel.
            // With offsetX -500, view 1000 and scaled width 2000, the fractions are 0.25 to 0.75,
            // which gives 1000 pixels.
            int outputWidth = Math.max(1, Math.round(source.width() * worldWidth));
            int outputHeight = Math.max(1, Math.round(source.height() * worldHeight));
            this.pendingRender = () -> this.renderInBackground(currentGeneration, currentPage, source, outputWidth, outputHeight);
            // The runnable is kept so that cancelRender can remove it from the queue before it
            // starts.
            renderExecutor.execute(this.pendingRender);
        }
    }

    private void cancelRender() {
        // Bumping the generation makes any render in flight stale. The overlay is also dropped
        // because it was cut for the old offsets.
        ++this.generation;
        if (this.pendingRender != null) {
            renderExecutor.remove(this.pendingRender);
            this.pendingRender = null;
        }

        this.cachedImage = null;
        this.host.removeCallbacks(this.updateTask);
    }

    private void onRendered(int requestGeneration, DecodedBitmap image) {
        // A result is used only if no cancel happened since its request and the view is still
        // attached. Otherwise its bitmap is recycled at once.
        if (requestGeneration == this.generation && this.host.isAttachedToWindow()) {
            this.cachedImage = image;
            this.host.invalidate();
        } else {
            if (image != null) {
                image.bitmap.recycle();
            }

        }
    }

    private void renderInBackground(int requestGeneration, ImageRect targetPage, RectF source, int width, int height) {
        // Skips the work if cancelled while queued. The check after a failed decode also avoids
        // the fallback render when the request is already stale.
        if (requestGeneration != this.generation) {
            return;
        }

        // Region decoding is tried first; the loader's picture is rendered only when decoding
        // yields nothing.
        DecodedBitmap image = DecodedBitmap.decodeRegion(targetPage.image, source, width, height);
        if (image == null && requestGeneration == this.generation) {
            BitmapLoader loader = ImageManager.getInstance().loaderFor(targetPage.image);
            if (loader != null) {
                image = DecodedBitmap.renderPicture(loader.getPicture(), source, width, height);
            }
        }
        DecodedBitmap finalImage = image;
        // The handler is on the main looper, so onRendered and the state it touches stay on the UI
        // thread.
        this.handler.post(() -> this.onRendered(requestGeneration, finalImage));
    }

    private void restoreState() {
        // Expects the format fileKey, scale, fitWidth, ratioX, ratioY separated by tabs. The scale
        // applies to any image of the book, but the offsets only to the same file key. With ratioX
        // 0.5, view 1000, width 800 and scale 2, offsetX is 500 - 800 = -300. Malformed numbers
        // are ignored, and the saved string is consumed only once.
        if (this.savedZoomState != null && !this.savedZoomState.isEmpty()) {
            try {
                String[] parts = this.savedZoomState.split("\t");
                if (parts.length == 5) {
                    float savedScale = Float.parseFloat(parts[1]);
                    float savedRatioX = Float.parseFloat(parts[3]);
                    float savedRatioY = Float.parseFloat(parts[4]);
                    if (Float.isFinite(savedScale) && Float.isFinite(savedRatioX) && Float.isFinite(savedRatioY)) {
                        this.fitWidth = Boolean.parseBoolean(parts[2]);
                        // With fit-width the scale is recomputed for the current width instead of
                        // using the stored value, and it is clamped to 1..10 either way.
                        this.scale = this.fitWidth ? this.fitScale() : Math.max(1.0F, Math.min(10.0F, savedScale));
                        if (parts[0].equals(this.fileKey)) {
                            this.offsetX = (float) this.viewWidth / 2.0F - savedRatioX * this.page.bounds.width() * this.scale;
                            this.offsetY = (float) this.viewTop + (float) this.mainAreaHeight / 2.0F - savedRatioY * this.page.bounds.height() * this.scale;
                        }
                    }
                }
            } catch (NumberFormatException ignored) {
            }

            this.savedZoomState = null;
        }
    }

    private void saveState() {
        if (this.page != null && this.savedZoom != null) {
            // Stores the view centre as fractions of the scaled image, the inverse of the formula
            // restoreState uses.
            float ratioX = ((float) this.viewWidth / 2.0F - this.offsetX) / (this.page.bounds.width() * this.scale);
            float ratioY = ((float) this.viewTop + (float) this.mainAreaHeight / 2.0F - this.offsetY) / (this.page.bounds.height() * this.scale);
            this.savedZoom.setString(this.fileKey + "\t" + this.scale + "\t" + this.fitWidth + "\t" + ratioX + "\t" + ratioY);
        }
    }

    private void scheduleUpdate() {
        // Acts as a debounce: every call cancels the pending update, so the sharp render starts
        // 100 ms after the last change.
        this.host.removeCallbacks(this.updateTask);
        if (this.page != null && this.scale > 1.0F && !this.zooming && this.host.isAttachedToWindow()) {
            this.host.postDelayed(this.updateTask, 100L);
        }
    }

    private float fitScale() {
        // Scale at which the image width fills the view, clamped to 1..10. View 1000 and width 400
        // gives 2.5.
        return Math.max(1.0F, Math.min(10.0F, (float) this.viewWidth / this.page.bounds.width()));
    }

    public boolean enterZoom() {
        // Zoom can start only on the page image that was set, and only while the host reports
        // movement disabled.
        if (this.isShowingCurrentPage() && !this.host.isMovementEnabled()) {
            this.zooming = true;
            this.host.removeCallbacks(this.updateTask);
            return true;
        } else {
            return false;
        }
    }

    boolean draw(Canvas canvas, Bitmap bitmap) {
        // Returns false when not zoomed so that the caller draws the page normally.
        if (!this.isZoomed()) {
            return false;
        }

        PageRenderer renderer = new PageRenderer(this.host.getContext(), new PageRenderer.RenderSize(this.viewWidth, this.viewHeight, this.viewWidth, this.viewHeight, 0, 0), 0);
        canvas.save();
        renderer.drawBackground(canvas, this.host.getStyle());
        // Clipping keeps the zoomed image out of the strip above viewTop.
        canvas.clipRect(0, this.viewTop, this.viewWidth, this.viewHeight);
        RectF targetRect = new RectF(this.offsetX, this.offsetY, this.offsetX + this.page.bounds.width() * this.scale, this.offsetY + this.page.bounds.height() * this.scale);
        Rect source = new Rect();
        // The passed page bitmap holds the image at its page bounds, which serve as the source
        // rectangle.
        this.page.bounds.round(source);
        if (EinkDrawing.isEinkDevice()) {
            // On e-ink the image is loaded once at its bound size and cached until the page or
            // book changes. If loading fails, the page bitmap is cropped instead.
            if (this.bitmap == null || this.bitmap.isRecycled()) {
                BitmapLoader loader = ImageManager.getInstance().loaderFor(this.page.image);
                if (loader != null) {
                    this.bitmap = loader.loadBitmap(Math.max(1, Math.round(this.page.bounds.width())), Math.max(1, Math.round(this.page.bounds.height())));
                }
            }

            if (this.bitmap != null) {
                renderer.drawImage(canvas, this.bitmap, targetRect, this.host.activeView.getDrawMode(), true);
            } else {
                EinkDrawing.drawBitmap(canvas, bitmap, source, targetRect, this.paint);
            }
        } else {
            canvas.drawBitmap(bitmap, source, targetRect, this.paint);
        }

        DecodedBitmap overlay = this.cachedImage;
        if (overlay != null) {
            // The overlay bounds are used as fractions of the image and mapped into the target
            // rectangle. Left 0.25 on a target starting at -500 with width 2000 lands at 0.
            RectF dirtyRect = overlay.bounds;
            RectF overlayRect = new RectF(targetRect.left + dirtyRect.left * targetRect.width(), targetRect.top + dirtyRect.top * targetRect.height(), targetRect.left + dirtyRect.right * targetRect.width(), targetRect.top + dirtyRect.bottom * targetRect.height());
            canvas.save();
            canvas.clipRect(overlayRect);
            // The background is painted first, inside the clip, so that the low-resolution image
            // never shows through the overlay.
            renderer.drawBackground(canvas, this.host.getStyle());
            renderer.drawImage(canvas, overlay.bitmap, overlayRect, this.host.activeView.getDrawMode(), true);
            canvas.restore();
        }

        canvas.restore();
        return true;
    }

    public void endZoom() {
        // zooming is cleared before scheduleUpdate, which refuses to post during a gesture.
        this.zooming = false;
        this.saveState();
        this.scheduleUpdate();
    }

    public boolean isShowingCurrentPage() {
        ImageRect current = this.page == null ? null : this.host.activeView.getImageRect();
        // Requires the same id, the very same image object and an equal position.
        return current != null && Objects.equals(current.id, this.page.id) && current.image == this.page.image && current.position.equals(this.page.position);
    }

    public boolean isZoomed() {
        return this.isShowingCurrentPage() && this.scale > 1.001F;
    }

    public void pan(float deltaX, float deltaY) {
        if (this.zooming && this.page != null) {
            this.offsetX += deltaX;
            this.offsetY += deltaY;
            this.clampOffsets();
            this.cancelRender();
            this.host.invalidate();
        }
    }

    void reset() {
        this.bitmap = null;
        // Saves first and rereads the setting, so the next setPage restores the state that was
        // just left.
        this.saveState();
        this.savedZoomState = this.savedZoom == null ? null : this.savedZoom.getString();
        this.cancelRender();
        this.zooming = false;
        this.page = null;
        this.fileKey = null;
    }

    public void zoomAt(float factor, float focusX, float focusY) {
        // Keeps the image point under the focus fixed. With offset 0, focus 500 and scale going
        // from 1 to 2, offsetX becomes 500 - 500*2 = -500. An explicit zoom ends fit-width mode.
        if (this.zooming && this.page != null && Float.isFinite(factor)) {
            float previousScale = this.scale;
            this.scale = Math.max(1.0F, Math.min(10.0F, factor * previousScale));
            this.fitWidth = false;
            this.offsetX = focusX - (focusX - this.offsetX) * this.scale / previousScale;
            this.offsetY = focusY - (focusY - this.offsetY) * this.scale / previousScale;
            this.clampOffsets();
            this.cancelRender();
            this.host.invalidate();
        }
    }

    void setPage(ImageRect locator) {
        // The book key is the id when it is non-negative, otherwise the URIs' string. A new key
        // resets everything and opens that book's "PageImageZoom" setting.
        AbstractBook book = this.host.getBook();
        String bookId;
        if (book == null) {
            bookId = null;
        } else if (book.getId() >= 0) {
            bookId = Long.toString(book.getId());
        } else {
            bookId = book.uris().toString();
        }

        if (!Objects.equals(this.bookKey, bookId)) {
            this.reset();
            this.bookKey = bookId;
            this.fileKey = null;
            this.scale = 1.0F;
            this.fitWidth = false;
            this.savedZoom = bookId == null ? null : ContentConfigStore.getInstance(this.host.getContext()).newStringSetting("Book" + bookId, "PageImageZoom", "");
            this.savedZoomState = this.savedZoom == null ? null : this.savedZoom.getString();
        }

        // The file key is the image id plus its paragraph and element indices, so the same image
        // at another position counts as a different record.
        String newFileKey = locator == null ? null : locator.id + ":" + locator.position.getParagraphIndex() + ":" + locator.position.getElementIndex();
        int newViewWidth = this.host.getWidth();
        int newMainAreaHeight = this.host.getMainAreaHeight();
        int newViewHeight = this.host.getHeight();
        int newViewTop = 0;
        boolean sameRecord = Objects.equals(this.fileKey, newFileKey);
        // A change in the image's bounds counts as a dimension change too.
        boolean dimensionChanged = newViewWidth != this.viewWidth || newMainAreaHeight != this.mainAreaHeight || newViewHeight != this.viewHeight || newViewTop != this.viewTop || locator != null && this.page != null && !locator.bounds.equals(this.page.bounds);
        // Centre fractions are taken from the old geometry before it is overwritten; 0.5 is used
        // when there was no page.
        float centerX = this.page == null ? 0.5F : ((float) this.viewWidth / 2.0F - this.offsetX) / (this.page.bounds.width() * this.scale);
        float centerY = this.page == null ? 0.5F : ((float) this.viewTop + (float) this.mainAreaHeight / 2.0F - this.offsetY) / (this.page.bounds.height() * this.scale);
        this.page = locator;
        this.fileKey = newFileKey;
        this.viewWidth = newViewWidth;
        this.mainAreaHeight = newMainAreaHeight;
        this.viewHeight = newViewHeight;
        this.viewTop = newViewTop;
        if (!sameRecord || dimensionChanged) {
            this.bitmap = null;
            this.cancelRender();
            if (locator != null) {
                if (this.fitWidth) {
                    this.scale = this.fitScale();
                }

                // A new record starts at offset 0, while the same record keeps its centre after a
                // resize. restoreState may then override this, and clampOffsets settles the
                // result.
                this.offsetX = !sameRecord ? 0.0F : (float) newViewWidth / 2.0F - centerX * locator.bounds.width() * this.scale;
                this.offsetY = sameRecord ? (float) newViewTop + (float) newMainAreaHeight / 2.0F - centerY * locator.bounds.height() * this.scale : 0.0F;
                this.restoreState();
                this.clampOffsets();
                this.scheduleUpdate();
            }
        }

    }
}
