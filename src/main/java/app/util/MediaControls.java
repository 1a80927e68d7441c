package app.util;

import android.graphics.Paint;

import org.zenvovel.eink.EinkFacade;

/**
 * Rendering needs of the device's screen.
 */
public final class MediaControls {
    private MediaControls() {
    }

    /**
     * Whether animated widgets (such as a number picker's wheel) should draw into a software
     * layer: true on e-ink screens, monochrome or colour, where hardware-accelerated fades and
     * gradients show as ghosting; false elsewhere.
     */
    public static boolean needsSoftwareLayer() {
        return EinkFacade.isEInkDevice();
    }

    /**
     * Sets a paint up for the screen: anti-aliased on ordinary screens, but with hard edges on
     * e-ink, where the grey fringes of anti-aliasing show as blur.
     */
    public static void configurePaint(Paint paint) {
        paint.setAntiAlias(!EinkFacade.isEInkDevice());
    }
}
