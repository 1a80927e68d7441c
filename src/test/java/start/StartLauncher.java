package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start command (see README): runs the app under Robolectric from the manifest's launcher, as a
 * device would start it, plays a few user steps and writes a picture of the screen. It does the
 * host's part only: it installs the manifest's content providers, keeps the task's activities (a
 * start covers the shown one, a singleTask or CLEAR_TOP start returns to the one in the task, a
 * finished one hands its result to the one that started it for a result), creates and starts the
 * services that the app starts, has a speaker and a speech engine, and creates no other app class itself.
 * System properties: start.book (a book file, sent as the VIEW intent's data), start.steps
 * (comma-separated: tap:ID_NAME_OR_TEXT[@X,Y], hold:ID_NAME_OR_TEXT[@X,Y], pick:MENU_ITEM_ID_NAME, type:TEXT, key:KEYCODE_NAME, menu, back, wait:MS), start.out (the PNG),
 * start.data (a folder that keeps the app's files, databases and preferences between runs, and the
 * device's shared storage in its storage/).
 * Not part of the test run: its name matches none of surefire's patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLauncher {
    private static final String[] KEPT = {"files", "databases", "shared_prefs"};

    /** An activity of the task, with the activity that started it for a result and that start. */
    private static final class Shown {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final ShadowActivity.IntentForResult request;
        boolean stopped;

        Shown(ActivityController<? extends Activity> controller, Activity caller, ShadowActivity.IntentForResult request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }
    }

    private final List<Shown> task = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> created = new HashSet<>();
    private int startId;
    private int binds;
    private TextToSpeech engine;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device has its shared storage and a speaker, and the user has granted the app's permission requests.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.POST_NOTIFICATIONS");
        // Its clock shows the real time (the host's own clock starts in 1970), and it is on Wi-Fi (sync
        // and downloads wait for a network).
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        org.zenvovel.sync.SyncFixture.connectWifi(app);
        String data = System.getProperty("start.data", "");
        File dataDir = app.getFilesDir().getParentFile();
        if (!data.isEmpty()) {
            copyTree(new File(data), dataDir);
            // The device's shared storage is the data folder's storage/ (its Books folder holds the user's books).
            File storage = new File(data, "storage");
            storage.mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        }
        // As a device does when the app's process starts, the manifest's content providers are
        // installed (androidx.startup's InitializationProvider sets up WorkManager).
        PackageManager packages = app.getPackageManager();
        for (ProviderInfo provider : packages.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // The manifest's services, created when the app first starts them; one that gives a binder
        // gives it to the app's bindService.
        for (ServiceInfo service : packages.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            prepareService(service.name);
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = packages.queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            throw new IllegalStateException("The manifest declares no launcher activity");
        }
        String launcher = launchers.get(0).activityInfo.name;
        String book = System.getProperty("start.book", "");
        Intent intent = book.isEmpty()
                ? launch
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book).getAbsoluteFile()));
        intent.setClassName(app, launcher);
        launch(intent, null, null);
        idle(300);
        follow();

        // a comma before a digit belongs to a step's point (tap:ID@X,Y)
        for (String step : System.getProperty("start.steps", "").split(",(?![\\d.])")) {
            step = step.trim();
            if (!step.isEmpty() && shown() != null) {
                play(step);
                idle(200);
                follow();
            }
        }

        Activity resumed = shown();
        System.out.println("Resumed activity: " + (resumed == null ? "none" : resumed.getClass().getName()));
        Dialog dialog = shownDialog();
        if (dialog != null) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message == null ? dialog.getClass().getName() : message.getText()));
        }
        if (org.robolectric.shadows.ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        if (engine != null) {
            System.out.println("Spoken: " + shadowOf(engine).getSpokenTextList());
        }
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            System.out.println("Clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        }
        String out = System.getProperty("start.out", "");
        if (!out.isEmpty() && resumed != null) {
            // The shown activity's windows, the lowest first, each where its window parameters put it.
            List<View> windows = windows();
            View decor = resumed.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (int i = windows.size() - 1; i >= 0; i--) {
                View window = windows.get(i);
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                Rect frame = new Rect();
                Gravity.apply(window == decor ? Gravity.TOP | Gravity.LEFT : params.gravity, window.getWidth(), window.getHeight(),
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, frame);
                canvas.save();
                canvas.translate(frame.left, frame.top);
                window.draw(canvas);
                canvas.restore();
            }
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen written to " + out);
        }
        // The user leaves the app: the shown activity is paused and stopped, and saves what it saves then.
        if (resumed != null) {
            top().controller.pause().stop();
            top().stopped = true;
            idle(500);
        }
        if (!data.isEmpty()) {
            copyTree(dataDir, new File(data));
        }
    }

    private Shown top() {
        return task.isEmpty() ? null : task.get(task.size() - 1);
    }

    private Activity shown() {
        return task.isEmpty() ? null : top().controller.get();
    }

    /**
     * Starts the activity as the system does: a singleTask activity, or one started with CLEAR_TOP,
     * that is in the task gets the intent there (or, started CLEAR_TOP in the standard mode, is
     * started anew) and the activities above it close; a singleTop one on top gets the intent;
     * else a new one covers the shown one.
     */
    private void launch(Intent intent, Activity caller, ShadowActivity.IntentForResult request) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo target = intent.getComponent() == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
        if (intent.getComponent() == null && target == null) {
            System.out.println("No activity for " + intent);
            return;
        }
        ActivityInfo info = target != null ? target.activityInfo : app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        int at = task.size() - 1;
        while (at >= 0 && !task.get(at).controller.get().getClass().getName().equals(info.name)) {
            at--;
        }
        boolean clearTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean reuse = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (at >= 0 && (clearTop || reuse && at == task.size() - 1)) {
            while (task.size() > at + 1) {
                close(task.size() - 1, false);
            }
            if (reuse) {
                // it gets the intent before it resumes (a shown one is paused for it)
                Shown existing = top();
                if (existing.stopped) {
                    existing.controller.restart();
                } else {
                    existing.controller.pause();
                }
                existing.controller.newIntent(intent);
                existing.controller.resume();
                existing.stopped = false;
                return;
            }
            close(at, false);
        }
        if (!task.isEmpty() && !top().stopped) {
            top().controller.pause().stop();
            top().stopped = true;
        }
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        task.add(new Shown(Robolectric.buildActivity(type, new Intent(intent)).setup(), caller, request));
    }

    /**
     * Closes the task's activity: it is destroyed, the one that started it for a result gets its
     * result, and the one below it, if it was on top and is to be shown, is shown again.
     */
    private void close(int index, boolean show) {
        Shown closed = task.remove(index);
        if (!closed.stopped) {
            closed.controller.pause().stop();
        }
        closed.controller.destroy();
        Shown below = show && index == task.size() ? top() : null;
        if (below != null && below.stopped) {
            below.controller.restart();
        }
        if (closed.caller != null && task.stream().anyMatch(shown -> shown.controller.get() == closed.caller)) {
            Activity activity = closed.controller.get();
            shadowOf(closed.caller).receiveResult(closed.request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (below != null && below.stopped) {
            below.controller.resume();
            below.stopped = false;
        }
    }

    /** The system's part once the app has run: the activities it started, its services, and the activities that finished. */
    private void follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 20; round++) {
            runServices();
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null) {
                // the same start, in the list of plain starts
                shadowOf(app).getNextStartedActivity();
                launch(next.intent, next.requestCode >= 0 ? shown() : null, next);
                idle(300);
                continue;
            }
            int finished = task.size() - 1;
            while (finished >= 0 && !task.get(finished).controller.get().isFinishing()) {
                finished--;
            }
            if (finished < 0) {
                return;
            }
            close(finished, true);
            idle(100);
        }
    }

    private void prepareService(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class));
        services.put(name, service);
        IBinder binder = service.get().onBind(null);
        if (binder != null) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, name), binder);
        }
    }

    /**
     * Creates a service at its first start and gives it each start command; a service that stopped
     * and gives no binder is destroyed, and a new one is created at its next start. A bindService
     * is listed among the starts too: a new binding takes away the last start of a service that binds.
     */
    private void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> starts = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            starts.add(started);
        }
        int bound = shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
        for (int i = starts.size() - 1; i >= 0 && bound > binds; i--) {
            if (services.containsKey(serviceName(starts.get(i))) && services.get(serviceName(starts.get(i))).get().onBind(null) != null) {
                starts.remove(i);
                binds++;
            }
        }
        binds = bound;
        for (Intent started : starts) {
            String name = serviceName(started);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                System.out.println("No service for " + started);
                continue;
            }
            if (created.add(name)) {
                service.create();
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            stopService(serviceName(stopped));
        }
        for (String name : new ArrayList<>(created)) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf() && services.get(name).get().onBind(null) == null) {
                stopService(name);
            }
        }
    }

    private void stopService(String name) throws Exception {
        if (created.remove(name)) {
            services.get(name).destroy();
            prepareService(name);
        }
    }

    private static String serviceName(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return service == null ? "" : service.serviceInfo.name;
    }

    private void play(String step) throws Exception {
        String[] parts = step.split(":", 2);
        Activity resumed = shown();
        switch (parts[0]) {
            case "tap":
            case "hold": {
                // A view by its id name, else what shows this text (a book's cover, a dialog's choice or
                // button), in the topmost window that holds it (a popup's, a dialog's or the screen);
                // with @X,Y a finger's touch at that point, given as fractions of the view's size. A view
                // below the fold of a scrolling screen is first scrolled into sight, as a user does.
                String[] target = parts[1].split("@", 2);
                int id = resumed.getResources().getIdentifier(target[0], "id", resumed.getPackageName());
                id = id != 0 ? id : resumed.getResources().getIdentifier(target[0], "id", "android");
                View view = null;
                for (View window : windows()) {
                    view = id != 0 ? window.findViewById(id) : org.zenvovel.library.bookshelf.CatalogServerFixture.findText(window, target[0]);
                    if (view != null && view.isShown()) {
                        break;
                    }
                }
                if (view != null) {
                    view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
                }
                if (view != null && target.length > 1) {
                    String[] point = target[1].split(",");
                    touch(view, Float.parseFloat(point[0]), Float.parseFloat(point[1]), parts[0].equals("hold"));
                } else if (!press(view, parts[0].equals("hold"))) {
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
                // Types into the first empty field shown, else the first field, of the topmost window
                // that has one (a dialog's, or the screen's search field), and presses the keyboard's
                // action key, as a user does.
                View field = null;
                for (View window : windows()) {
                    field = findField(window, true);
                    field = field != null ? field : findField(window, false);
                    if (field != null) {
                        break;
                    }
                }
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
    }

    /** A finger's tap or long press at a point of the view, given as fractions of its width and height. */
    private void touch(View view, float x, float y, boolean hold) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float windowX = at[0] + x * view.getWidth();
        float windowY = at[1] + y * view.getHeight();
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, windowX, windowY, 0));
        frames(hold ? ViewConfiguration.getLongPressTimeout() + 100 : 50);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, windowX, windowY, 0));
        // a single tap is told from a double tap once the double-tap time has passed
        frames(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    /** The shown activity's windows (its own, a dialog's, a popup's), the topmost first. */
    private List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        String[] names = (String[]) global.getMethod("getViewRootNames").invoke(instance);
        List<View> windows = new ArrayList<>();
        for (int i = names.length - 1; i >= 0; i--) {
            View window = (View) global.getMethod("getRootView", String.class).invoke(instance, names[i]);
            Context context = window == null ? null : window.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if ((window == shown().getWindow().getDecorView() || context == shown()) && window.isShown()) {
                windows.add(window);
            }
        }
        return windows;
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

    private static View findField(View view, boolean empty) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.EditText && (!empty || ((TextView) view).length() == 0)) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = findField(((android.view.ViewGroup) view).getChildAt(i), empty);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the device run for the time given (real time). */
    private void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            frame();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the device run while its clock moves on by the time given, a frame at a time. */
    private void frames(long millis) throws Exception {
        for (long passed = 0; passed < millis; passed += 16) {
            frame();
        }
    }

    /** The main thread runs what is due, the services and the speech engine answer, and the display draws a frame 16 ms on. */
    private void frame() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        // The speech engine that the app creates tells it that it is ready, as a device's does once bound.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != engine) {
            engine = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The display draws a frame and its clock moves on, which runs animations.
        Activity resumed = shown();
        if (resumed != null && resumed.getWindow() != null) {
            View decor = resumed.getWindow().getDecorView();
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        Thread.sleep(20);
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
