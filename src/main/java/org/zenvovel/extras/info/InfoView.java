/*
 * A text view that shows a short status message in a gray shade chosen by severity and hides
 * itself one second after the latest message. Calls made off the main thread are reposted to it
 * before the view is touched.
 */
package org.zenvovel.extras.info;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class InfoView extends AppCompatTextView {
    /**
     * A single Runnable instance, so removeCallbacks can cancel the hide still pending from an
     * earlier message.
     */
    private final Runnable hideTask = this::hideMessage;
    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void hideMessage() {
        setVisibility(GONE);
    }

    private void displayMessageOnMain(String msg, Integer lvl) {
        displayMessage(msg, lvl);
    }

    final void displayMessage(String msg, Integer severity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(() -> displayMessageOnMain(msg, severity));
            return;
        }
        removeCallbacks(hideTask);
        postDelayed(hideTask, 1000);

        // Maps severity 0..255 onto gray 0..128 with integer division, e.g. 255 gives 128 and 100
        // gives 12800/255 = 50; null uses 128.
        int gray = severity != null ? 128*severity/255 : 128;
        setVisibility(VISIBLE);
        setTextColor(Color.argb(204, gray, gray, gray));
        setText(msg);
    }
}
