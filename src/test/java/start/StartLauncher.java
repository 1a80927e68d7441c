package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (see README): runs the app under Robolectric from the manifest's launcher, as a
 * device would start it, plays a few user steps and writes a picture of the screen. It does the
 * host's part only: it installs the manifest's content providers, starts the activities that the app
 * asks for and creates no other app class itself.
 * System properties: start.book (a book file, sent as the VIEW intent's data), start.steps
 * (comma-separated: tap:ID_NAME_OR_TEXT, hold:ID_NAME_OR_TEXT, pick:MENU_ITEM_ID_NAME, type:TEXT, key:KEYCODE_NAME, menu, back, wait:MS), start.out (the PNG),
 * start.data (a folder that keeps the app's files, databases and preferences between runs).
 * Not part of the test run: its name matches none of surefire's patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLauncher {
    private static final String[] KEPT = {"files", "databases", "shared_prefs"};

    private Activity resumed;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device has its shared storage, and the user has granted the app's permission requests.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        // Its clock shows the real time (the host's own clock starts in 1970), and it is on Wi-Fi (sync
        // and downloads wait for a network).
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        org.zenvovel.sync.SyncFixture.connectWifi(app);
        String data = System.getProperty("start.data", "");
        File dataDir = app.getFilesDir().getParentFile();
        if (!data.isEmpty()) {
            copyTree(new File(data), dataDir);
        }
        // As a device does when the app's process starts, the manifest's content providers are
        // installed (androidx.startup's InitializationProvider sets up WorkManager).
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            throw new IllegalStateException("The manifest declares no launcher activity");
        }
        String launcher = launchers.get(0).activityInfo.name;
        String book = System.getProperty("start.book", "");
        Intent intent = book.isEmpty()
                ? launch
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book).getAbsoluteFile()));
        intent.setClassName(app, launcher);
        startAndFollow(intent);

        for (String step : System.getProperty("start.steps", "").split(",")) {
            step = step.trim();
            if (!step.isEmpty()) {
                play(step);
                idle(200);
            }
        }

        System.out.println("Resumed activity: " + (resumed == null ? "none" : resumed.getClass().getName()));
        Dialog dialog = shownDialog();
        if (dialog != null) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message == null ? dialog.getClass().getName() : message.getText()));
        }
        String out = System.getProperty("start.out", "");
        if (!out.isEmpty() && resumed != null) {
            View decor = resumed.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            if (dialog != null) {
                View dialogView = dialog.getWindow().getDecorView();
                canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
            }
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen written to " + out);
        }
        if (!data.isEmpty()) {
            copyTree(dataDir, new File(data));
        }
    }

    /** Starts the activity, then every activity that it (and those after it) asks the system for. */
    private void startAndFollow(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; intent != null && i < 10; i++) {
            ResolveInfo target = intent.getComponent() == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
            if (intent.getComponent() == null && target == null) {
                System.out.println("No activity for " + intent);
                return;
            }
            try {
                Class<? extends Activity> type = Class.forName(target == null
                        ? intent.getComponent().getClassName() : target.activityInfo.name).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                resumed = controller.get();
            } catch (ClassNotFoundException e) {
                System.out.println("Cannot start " + intent + ": " + e);
                return;
            }
            idle(300);
            intent = shadowOf(resumed).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private void play(String step) {
        String[] parts = step.split(":", 2);
        switch (parts[0]) {
            case "tap":
            case "hold": {
                // A view by its id name, else what shows this text (a book's cover, a dialog's choice or
                // button), on the dialog that is shown or else the screen.
                Dialog dialog = shownDialog();
                View screen = (dialog != null ? dialog.getWindow() : resumed.getWindow()).getDecorView();
                int id = resumed.getResources().getIdentifier(parts[1], "id", resumed.getPackageName());
                View view = id != 0 ? screen.findViewById(id) : findText(screen, parts[1]);
                if (!press(view, parts[0].equals("hold"))) {
                    System.out.println("No view " + parts[1]);
                }
                break;
            }
            case "pick":
                shadowOf(Looper.getMainLooper()).idle();
                org.zenvovel.library.bookshelf.LibraryActivityTest.pickFromPopupMenu(resumed,
                        resumed.getResources().getIdentifier(parts[1], "id", resumed.getPackageName()));
                break;
            case "type": {
                // Types into the field shown on the screen (a search field) and presses the keyboard's
                // action key, as a user does.
                View field = findField(resumed.getWindow().getDecorView());
                if (field == null) {
                    System.out.println("No field to type into");
                } else {
                    ((TextView) field).setText(parts[1]);
                    ((TextView) field).onEditorAction(((TextView) field).getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                }
                break;
            }
            case "key": {
                int code = KeyEvent.keyCodeFromString(parts[1]);
                resumed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                resumed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "menu":
                resumed.openOptionsMenu();
                break;
            case "back":
                resumed.onBackPressed();
                break;
            case "wait":
                idle(Long.parseLong(parts[1]));
                break;
            default:
                System.out.println("Unknown step " + step);
        }
        Intent next = shadowOf(resumed).getNextStartedActivity();
        if (next != null) {
            startAndFollow(next);
        }
    }

    /** Taps or long-presses the view as a user does: the view or the nearest parent that takes it, or the list holding it. */
    private static boolean press(View view, boolean hold) {
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (hold ? view.isLongClickable() : view.isClickable()) {
                if (hold) {
                    view.performLongClick();
                } else {
                    view.performClick();
                }
                return true;
            }
            if (!hold && view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return true;
            }
        }
        return false;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findField(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.EditText) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = findField(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The display draws a frame and its clock moves on, which runs animations.
            if (resumed != null && resumed.getWindow() != null) {
                View decor = resumed.getWindow().getDecorView();
                if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                    decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private static void copyTree(File from, File to) throws IOException {
        for (String name : KEPT) {
            File source = new File(from, name);
            if (!source.isDirectory()) {
                continue;
            }
            for (File file : Files.walk(source.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
                File target = new File(to, from.toPath().relativize(file.toPath()).toString());
                if (file.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
