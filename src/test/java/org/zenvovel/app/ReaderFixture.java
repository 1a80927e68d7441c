package org.zenvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.zenvovel.app.widget.TextWidgetExt;
import org.zenvovel.book.Bookmark;

import com.zenvovel.android.fbreader.FBReader;

/** Opens a book the way a file manager does (a VIEW intent to the launcher) and follows it to the text reader. */
public final class ReaderFixture {
    public final ActivityController<FBReaderTextActivity> controller;
    public final FBReaderTextActivity activity;
    public final TextWidgetExt view;

    private ReaderFixture(ActivityController<FBReaderTextActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.view = activity.getReaderView();
    }

    /** A short FB2 book: one chapter, "The Ferry", of two paragraphs. */
    public static final String FERRY_FB2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<book-title>River Tales</book-title><lang>en</lang></title-info></description>"
                + "<body><section><title><p>The Ferry</p></title>"
                + "<p>The ferry crossed the river twice a day.</p><p>Old Marta sold apples on the landing.</p>"
                + "</section></body></FictionBook>";

    /** An FB2 book of three short chapters, "Lock", "Bridge" and "Mooring", one page each; "swallows" is only in "Bridge". */
    public static final String CANAL_FB2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<book-title>Canal</book-title><lang>en</lang></title-info></description><body>"
                + "<section><title><p>Lock</p></title><p>The lock gates opened slowly.</p></section>"
                + "<section><title><p>Bridge</p></title><p>Under the old stone bridge the swallows nested.</p></section>"
                + "<section><title><p>Mooring</p></title><p>At the mooring the family made tea.</p></section>"
                + "</body></FictionBook>";

    /** An FB2 book of the given number of chapters, each of several long paragraphs, so that it has many pages. */
    public static String longFb2(int chapters) {
        StringBuilder body = new StringBuilder();
        for (int c = 1; c <= chapters; c++) {
            body.append("<section><title><p>Chapter ").append(c).append("</p></title>");
            for (int p = 1; p <= 12; p++) {
                body.append("<p>Paragraph ").append(c).append('.').append(p)
                        .append(" tells how the ferry crossed the wide river in the morning fog, while the farmers"
                                + " counted their goats and Old Marta sold apples on the landing to every passenger"
                                + " she knew by name.</p>");
            }
            body.append("</section>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<author><first-name>Anna</first-name><last-name>Berg</last-name></author>"
                + "<book-title>River Tales</book-title><lang>en</lang></title-info></description>"
                + "<body>" + body + "</body></FictionBook>";
    }

    public static ReaderFixture open(File dir, String name, String content) throws Exception {
        File book = new File(dir, name);
        Files.write(book.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return open(book);
    }

    public static ReaderFixture open(File book) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        FBReader launcher = Robolectric.buildActivity(FBReader.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)).setClass(app, FBReader.class)).setup().get();
        Intent reader = waitFor(() -> shadowOf(launcher).getNextStartedActivity());
        assertEquals(FBReaderTextActivity.class.getName(), reader.getComponent().getClassName());
        ReaderFixture fixture = new ReaderFixture(Robolectric.buildActivity(FBReaderTextActivity.class, reader).setup());
        waitFor(() -> fixture.view.getBook() == null ? null : fixture.pageText());
        return fixture;
    }

    /** A view of the given id in any window of the app: the activity's, a dialog's or a popup's. */
    public static android.view.View findInWindows(int id) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        String[] names = (String[]) global.getMethod("getViewRootNames").invoke(instance);
        for (int i = names.length - 1; i >= 0; i--) {
            android.view.View root = (android.view.View) global.getMethod("getRootView", String.class).invoke(instance, names[i]);
            android.view.View view = root == null ? null : root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** Lets the main thread run what is posted to it. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text at the start of the shown page. */
    public String pageText() {
        Bookmark page = view.createBookmarkAt(80, false);
        return page == null ? null : page.getText();
    }

    /** Draws a frame of the screen, as the display does while an animation runs. */
    public void drawFrame() {
        android.view.View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
    }

    /** Waits, drawing frames, until the shown page starts with other text than before. */
    public String waitForPageOtherThan(String before) throws InterruptedException {
        return waitFor(() -> {
            drawFrame();
            String now = pageText();
            return now != null && !now.isEmpty() && !now.equals(before) ? now : null;
        });
    }

    /** A point of the page where the element under the finger is one the test looks for. */
    public android.graphics.Point findElement(java.util.function.Predicate<org.zenvovel.text.view.HitTarget> wanted) {
        for (int y = 0; y < view.getHeight(); y += 4) {
            for (int x = 0; x < view.getWidth(); x += 8) {
                org.zenvovel.text.view.HitTarget hit = view.getWordAt(new android.graphics.Point(x, y));
                if (hit != null && wanted.test(hit)) {
                    return new android.graphics.Point(x, y);
                }
            }
        }
        return null;
    }

    /** A quick tap, confirmed as a single tap once the double-tap time has passed. */
    public void tap(int x, int y) {
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** Waits, letting the main thread run, until value gives non-null (250 pauses of 20 ms at the most). */
    public static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        return waitFor(250, value);
    }

    /** Waits as waitFor does, for the given number of 20 ms pauses at the most. */
    public static <T> T waitFor(int pauses, Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < pauses; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        assertNotNull("timed out", null);
        return null;
    }
}
