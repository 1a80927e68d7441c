package org.zenvovel.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvovel.app.ReaderFixture.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;

import app.zalnemex.R;
import com.zenvovel.android.fbreader.FBReader;

/**
 * The host's part of a read-aloud run: a device with a speaker, the launcher given a text book,
 * the speech service that the system starts and binds, and the speech engine's init callback.
 */
final class ReadAloudHost {
    Application app;
    FBReaderTextActivity activity;
    TextWidgetExt view;
    ServiceController<ReadAloudService> service;
    ActivityController<FBReaderTextActivity> reader;
    private final List<TextToSpeech> initialized = new ArrayList<>();

    /** A text book: a title line, then paragraphs of two sentences each. */
    static File writeBook(File dir, int paragraphs) throws Exception {
        StringBuilder text = new StringBuilder("Chapter one.\n\n");
        for (int i = 1; i <= paragraphs; i++) {
            text.append("Sentence one of paragraph ").append(i).append(". Sentence two of paragraph ").append(i).append(".\n\n");
        }
        File book = new File(dir, "lighthouse.txt");
        Files.write(book.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return book;
    }

    /** Runs the main looper's tasks one by one until the condition holds. */
    void stepUntil(Supplier<Boolean> condition) {
        for (int i = 0; i < 1000 && !condition.get(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("condition not reached", condition.get());
    }

    List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    void openBook(File book) throws Exception {
        openBook(book, Intent.ACTION_VIEW);
    }

    /** Sends the book to the launcher with the action, as a file manager or a shortcut does. */
    void openBook(File book, String action) throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        // a device with a speaker
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.audio.output", true);

        Intent readerIntent = sendToLauncher(book, action);
        // the host's speech service, bound by the read-aloud panel
        service = Robolectric.buildService(ReadAloudService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReadAloudService.class), service.get().onBind(null));
        reader = Robolectric.buildActivity(FBReaderTextActivity.class, readerIntent).setup();
        activity = reader.get();
        // the engine that the reader looks for on resume answers before the book is shown
        initEngines();
        view = activity.getReaderView();
        waitFor(() -> view.getBook() == null ? null : view.createBookmarkAt(80, false));

    }

    /** The intent that the launcher sends to the reader for the book. */
    Intent sendToLauncher(File book, String action) throws Exception {
        FBReader launcher = Robolectric.buildActivity(FBReader.class,
                new Intent(action, Uri.fromFile(book)).setClass(app, FBReader.class)).setup().get();
        return waitFor(() -> shadowOf(launcher).getNextStartedActivity());
    }

    void tapReadAloud() throws Exception {
        tap(R.id.read_aloud_button);
        startService();
    }

    /** Opens a book of the given paragraphs, opens the read-aloud panel and plays until the pause button shows. */
    void playBook(File dir, int paragraphs) throws Exception {
        openBook(writeBook(dir, paragraphs));
        tapReadAloud();
        View pause = activity.findViewById(R.id.tts_pause_button);
        activity.findViewById(R.id.tts_play_button).performClick();
        stepUntil(() -> pause.getVisibility() == View.VISIBLE);
    }

    /** Runs the service that the panel started, as the system does. */
    void startService() throws Exception {
        assertEquals(TextWidgetExt.Mode.readingAloud, view.getMode());
        Intent started = waitFor(() -> shadowOf(app).getNextStartedService());
        assertEquals(ReadAloudService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).create().startCommand(0, 1);
        initEngines();
        waitFor(() -> activity.findViewById(R.id.tts_play_button).isEnabled() ? true : null);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        initEngines();
    }

    /** The engine reports its start, as a device's speech service does once it is bound. */
    void initEngines() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && !initialized.contains(tts)) {
            initialized.add(tts);
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    List<String> speakUntil(java.util.function.Predicate<List<String>> done) throws Exception {
        return waitFor(() -> {
            List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
            return done.test(spoken) ? spoken : null;
        });
    }
}

