/*
 * Resolves a requested family name and style to an Android Typeface. It tries font files found in
 * the user's font folders first, then fonts bundled as app assets and listed in fonts/fonts.xml,
 * then the platform family of that name. One shared instance runs folder discovery through an
 * asynchronous value cache. Each discovered family map gets a FontSnapshot whose AsyncFileCache
 * parses files on a single background thread, so early lookups fall back until parsing completes.
 * Completed discovery or parsing bumps a generation counter and notifies listeners on the main
 * thread. The reset methods discard the snapshot and the extracted-typeface cache, then request
 * rediscovery.
 */
package app.fonts;

import app.files.BookFolders;
import app.files.XmlParser;
import util.IoUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.zenvovel.filesystem.UriFile;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class FontManager {
    // Style slots (bit 0 bold, bit 1 italic) to try, in order, for each requested style
    private static final int[][] fallbackOrder = {
        {0, 1, 2, 3},
        {1, 0, 2, 3},
        {2, 0, 3, 1},
        {3, 2, 1, 0},
    };
    private static volatile FontManager instance;
    private final Context context;
    private final AsyncValueCache discovery;
    /**
     * Listener notifications are posted here so listeners always run on the main thread, whichever
     * background thread finished the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set listeners = new CopyOnWriteArraySet<>();
    /**
     * Incremented before each notification is posted, so callers can compare getGeneration values
     * to tell whether fonts changed since their last lookup.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Every snapshot's AsyncFileCache shares this single thread, so font files are parsed one at a
     * time.
     */
    private final Executor loadExecutor = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "FBReader-FontLoading"));
    /**
     * Starts with an empty family map; snapshotFor and the reset methods replace it, disposing the
     * previous loader each time.
     */
    private volatile FontSnapshot snapshot = new FontSnapshot(java.util.Collections.emptyMap());
    /**
     * Maps FontKey to either a Typeface or the lock object, which marks a descriptor style whose
     * extraction or creation failed.
     */
    private final Map typefaceCache = new HashMap<>();
    private final Object lock = new Object();
    /**
     * Family name to four asset paths indexed by style, filled lazily from fonts/fonts.xml by
     * loadFontsXml.
     */
    private volatile Map assetFonts;

    private FontManager(Context context) {
        this.context = context.getApplicationContext();
        FontManager manager = this;
        // Discovery uses findFontFiles to list candidate files on its own thread, and calls
        // scheduleListenerNotify when a new result is ready. Refresh errors go to
        // RefreshErrorHandler, which logs them.
        this.discovery = new AsyncValueCache(Executors.newSingleThreadExecutor(runnable ->
                new Thread(runnable, "FBReader-FontDiscovery")),
                () -> manager.findFontFiles(),
                new DefaultFontLocator(),
                () -> manager.scheduleListenerNotify(),
                new RefreshErrorHandler());
    }

    /**
     * Builds a typeface for one style of a descriptor. It copies that style's file reference to a
     * path under the app files directory, creates a Typeface from it, then deletes the copy. The
     * outcome is cached per FontKey, so later calls for the same descriptor and style never touch
     * the file again.
     */
    private Typeface loadCachedTypeface(fontdata.FontDescriptor descriptor, boolean bold, boolean italic) {
        FontKey key = new FontKey(descriptor, bold, italic);
        Object cached = typefaceCache.get(key);
        if (cached == null) {
            fontdata.FontFileRef fileRef = descriptor.getFileRef(bold, italic);
            if (fileRef != null) {
                String path = buildFontPath(descriptor.family, bold, italic);
                if (extractFontFile(fileRef, path)) {
                    try {
                        cached = Typeface.createFromFile(path);
                    } catch (Throwable ignored) {
                    }
                }
                // The copy is deleted whether or not Typeface creation succeeded; the Typeface is
                // created before this point.
                new File(path).delete();
            }
            // a failed lookup is cached as the marker object so it is not retried
            typefaceCache.put(key, cached != null ? cached : lock);
        }
        return cached instanceof Typeface ? (Typeface) cached : null;
    }

    /**
     * The application context is kept instead of the caller's context, so the shared instance does
     * not hold on to an activity.
     */
    public static synchronized FontManager getInstance(Context context) {
        if (instance == null) {
            instance = new FontManager(context);
        }
        return instance;
    }

    private void notifyListeners() {
        // The copy-on-write set lets a listener add or remove listeners while this loop runs
        // without disturbing the iteration.
        for (Runnable listener : (Set<Runnable>) listeners) {
            listener.run();
        }
    }

    /**
     * Collects every .ttf or .otf file, matched case-insensitively, from the direct children of
     * each configured fonts folder; subfolders are not searched.
     */
    private Set findFontFiles() {
        Set set = new HashSet<>();
        for (UriFile folder : BookFolders.getInstance(context).getFontsFiles()) {
            for (UriFile file : folder.children()) {
                String name = file.getShortName().toLowerCase(java.util.Locale.ROOT);
                if (!name.endsWith(".ttf") && !name.endsWith(".otf")) {
                    continue;
                }
                set.add(file);
            }
        }
        return set;
    }

    /**
     * Asset families from fonts.xml win over discovered families, and both are matched ignoring
     * case and returned with their stored spelling. Otherwise a few generic aliases map to
     * platform names: for example, "Droid Sans" yields "sans-serif" and "droid mono" yields
     * "monospace". Any other name returns null.
     */
    private String resolveFamily(String name, Map families) {
        for (String key : (Set<String>) loadFontsXml().keySet()) {
            if (key != null && key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        for (String key : (Set<String>) families.keySet()) {
            if (key != null && key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        String result = "serif";
        if (!"serif".equalsIgnoreCase(name) && !"droid serif".equalsIgnoreCase(name)) {
            result = "sans-serif";
            if (!"sans-serif".equalsIgnoreCase(name) && !"sans serif".equalsIgnoreCase(name) &&
                    !"droid sans".equalsIgnoreCase(name)) {
                result = "monospace";
                if (!"monospace".equalsIgnoreCase(name) && !"droid mono".equalsIgnoreCase(name)) {
                    return null;
                }
            }
        }
        return result;
    }

    /**
     * Reuses the current snapshot only when it was built for the identical map object. A new
     * snapshot is installed only if discovery still returns that map. Otherwise it is disposed at
     * once but still returned, so its loader yields null and the lookup falls back to assets or
     * platform fonts.
     */
    private synchronized FontSnapshot snapshotFor(Map families) {
        if (snapshot.families == families) {
            return snapshot;
        }
        FontSnapshot created = new FontSnapshot(families);
        if (discovery.get() == families) {
            snapshot.loader.dispose();
            snapshot = created;
        } else {
            created.loader.dispose();
        }
        return created;
    }

    public static Map buildFamilyMap(Set files) {
        return new FamilyMapBuilder().build(files);
    }

    /**
     * Run before a Typeface.Builder is built (see TypefaceSupport).
     */
    public static void prepare() {
        TypefaceSupport.prepare();
    }

    public static void logRefreshError(RuntimeException e) {
        Log.w("FBReader", "Cannot refresh external fonts", e);
    }

    /**
     * One entry per style index 0 to 3 (bit 0 bold, bit 1 italic).
     */
    public static Typeface[] newStyleArray(String name) {
        return new Typeface[4];
    }

    /**
     * Slashes in the family name become underscores, so the path stays inside the files directory.
     * For example, family "A/B" with bold set becomes "<files dir>/A_B-bold.font".
     */
    private String buildFontPath(String name, boolean bold, boolean italic) {
        StringBuilder builder = new StringBuilder(BookFolders.getInstance(context).getAppFilesDir().getPath());
        builder.append("/");
        builder.append(name.replace('/', '_').replace('\\', '_'));
        if (bold) {
            builder.append("-bold");
        }
        if (italic) {
            builder.append("-italic");
        }
        return builder.append(".font").toString();
    }

    /**
     * Opens the entry named by entryName inside the file at the reference's URI and copies it to
     * path. An IOException while opening, copying or closing yields false.
     */
    private boolean extractFontFile(fontdata.FontFileRef fileRef, String path) {
        try {
            boolean copied;
            try (InputStream stream = UriFile.createFileByUri(context, fileRef.uri).openInputStream(fileRef.entryName)) {
                copied = IoUtils.copyToPath(stream, path);
            }
            return copied;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The paths array is indexed by the same style bits as getTypeface. Any failure while loading
     * the asset yields null, letting the caller fall back to the platform family.
     */
    private Typeface createAssetTypeface(String family, int style) {
        String[] paths = (String[]) loadFontsXml().get(family);
        if (paths == null) {
            return null;
        }
        try {
            return Typeface.createFromAsset(context.getAssets(), paths[style]);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Copies the file to a temporary file in the app files directory and parses that copy. The
     * temporary file is deleted in the finally block on every path. Any exception yields null,
     * which AsyncFileCache keeps as a permanent miss.
     */
    private FontFamily copyAndParseFont(UriFile file) {
        try {
            File cacheDir = BookFolders.getInstance(context).getAppFilesDir();
            File tempFile = File.createTempFile(file.getShortName(), ".copy", cacheDir);
            try {
                try (InputStream source = file.openInputStream()) {
                    IoUtils.copyToFile(source, tempFile);
                    FontFamily family = FontFamily.load(tempFile);
                    return family;
                }
            } finally {
                tempFile.delete();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries the requested style first, then each style in the order regular, bold, italic,
     * bold-italic. It returns the first that can be created. Failed styles are already cached, so
     * repeating the requested style costs only a map lookup.
     */
    private Typeface findTypefaceWithFallback(fontdata.FontDescriptor descriptor, boolean bold, boolean italic) {
        Typeface typeface = loadCachedTypeface(descriptor, bold, italic);
        if (typeface != null) {
            return typeface;
        }
        for (int variant = 0; variant < 4; variant++) {
            boolean variantItalic = true;
            boolean variantBold = (variant & 1) == 1;
            if ((variant & 2) != 2) {
                variantItalic = false;
            }
            Typeface variantTypeface = loadCachedTypeface(descriptor, variantBold, variantItalic);
            if (variantTypeface != null) {
                return variantTypeface;
            }
        }
        return null;
    }

    /**
     * Identifies one style of one descriptor. The hash multiplies the descriptor hash by 4 and
     * adds the two style bits, so the four styles of one descriptor get distinct hashes.
     */
    private static final class FontKey {
        fontdata.FontDescriptor font;
        boolean bold;
        boolean italic;

        FontKey(fontdata.FontDescriptor font, boolean bold, boolean italic) {
            this.font = font;
            this.bold = bold;
            this.italic = italic;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof FontKey)) {
                return false;
            }
            FontKey other = (FontKey) o;
            return bold == other.bold && italic == other.italic && font.equals(other.font);
        }

        @Override
        public int hashCode() {
            return font.hashCode() * 4 + (bold ? 2 : 0) + (italic ? 1 : 0);
        }
    }

    /**
     * Walks the slot order for the requested style over the family's four discovered files. Each
     * lookup also queues a background parse of that file. A file not yet parsed is skipped, except
     * for the exact slot, which returns null and lets the caller fall back. The first parsed
     * substitute is returned for styles 0 to 2. Bold-italic keeps looking for a candidate with
     * fewer style bits left uncovered by font.flags.
     */
    private Typeface findBestMatch(FontSnapshot snapshot, String family, int style) {
        UriFile[] files = (UriFile[]) snapshot.families.get(family);
        if (files == null) {
            return null;
        }
        int[] order = fallbackOrder[style];
        int bestScore = Integer.MAX_VALUE;
        Typeface best = null;
        for (int slot : order) {
            UriFile file = files[slot];
            if (file != null) {
                FontFamily font = snapshot.loader.get(file);
                if (slot == style) {
                    // An exact file that is still loading yields null rather than a substitute, so
                    // the caller uses an asset or platform font until the listeners are notified.
                    return font != null ? font.base : null;
                }
                if (font != null) {
                    // For plain bold, a substitute whose font has no weight axis is returned
                    // unchanged instead of being asked for a derived style.
                    if (style == 1 && !font.hasWeightAxis) {
                        return font.base;
                    }
                    // These are the style bits the substitute file lacks. For example, requesting
                    // bold-italic (3) from the italic file (slot 2) gives ~2 & 3 = 1, so only bold
                    // must be derived.
                    int needed = ~slot & style;
                    Typeface result = font.getTypeface(needed);
                    int remaining = needed & ~font.flags;
                    if (style != 3 || remaining == 0) {
                        return result;
                    }
                    // Lower is better: a remaining value of 1 (only bold uncovered) beats 2 (only
                    // italic uncovered).
                    if (remaining < bestScore) {
                        bestScore = remaining;
                        best = result;
                    }
                }
            }
        }
        return best;
    }

    private void scheduleListenerNotify() {
        generation.incrementAndGet();
        FontManager manager = this;
        mainHandler.post(() -> manager.notifyListeners());
    }

    private Map loadFontsXml() {
        if (assetFonts == null) {
            assetFonts = new HashMap<>();
            // The family map is assigned before parsing, so a parse that fails partway leaves
            // whatever entries were read and is not retried.
            XmlParser.parseAsset(context, "fonts/fonts.xml", new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if ("font".equals(localName)) {
                        // The array order regular, bold, italic, boldItalic matches style indexes
                        // 0 to 3, so createAssetTypeface can index it with the style directly.
                        assetFonts.put(attributes.getValue("family"), new String[]{
                                "fonts/" + attributes.getValue("regular"),
                                "fonts/" + attributes.getValue("bold"),
                                "fonts/" + attributes.getValue("italic"),
                                "fonts/" + attributes.getValue("boldItalic")
                        });
                    }
                }
            });
        }
        return assetFonts;
    }

    public String resolveFamilyName(String name) {
        return resolveFamily(name, discovery.get());
    }

    /**
     * Starts a fresh snapshot over the current discovery result, so every file is parsed again and
     * descriptor typefaces are rebuilt. It differs from resetAndRefresh only in the flags passed
     * to requestRefresh.
     */
    public synchronized void resetCaches() {
        snapshot.loader.dispose();
        snapshot = new FontSnapshot(discovery.get());
        typefaceCache.clear();
        discovery.requestRefresh(false, false);
    }

    public void refreshExternalFonts() {
        discovery.requestRefresh(false, true);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * The fallback chain is: discovered files through findBestMatch, then the snapshot's
     * per-family style array, then an asset font, then Typeface.create with the resolved name. An
     * unresolvable name returns null without creating anything.
     */
    public Typeface getTypeface(String name, boolean bold, boolean italic) {
        Map families = discovery.get();
        String family = resolveFamily(name, families);
        if (family == null) {
            return null;
        }
        // Bit 0 is bold and bit 1 is italic, so bold italic is 3 and italic alone is 2.
        int style = (bold ? 1 : 0) | (italic ? 2 : 0);
        FontSnapshot current = snapshotFor(families);
        Typeface typeface = findBestMatch(current, family, style);
        if (typeface != null) {
            return typeface;
        }
        // Asset or platform results are cached per family inside the snapshot, so they are dropped
        // whenever the snapshot is replaced. That lets a newly parsed discovered file take over on
        // the next call.
        Typeface[] typefaces = (Typeface[]) current.styleCache.computeIfAbsent(family, new TypefaceArrayFactory());
        Typeface styled = typefaces[style];
        if (styled == null) {
            styled = createAssetTypeface(family, style);
        }
        if (styled == null) {
            styled = Typeface.create(family, style);
        }
        typefaces[style] = styled;
        return styled;
    }

    /**
     * Descriptors that do not name a family are served from their own embedded file references
     * rather than the family lookup.
     */
    public Typeface getTypefaceFor(fontdata.FontDescriptor descriptor, boolean bold, boolean italic) {
        if (!descriptor.isNamedFamily()) {
            return findTypefaceWithFallback(descriptor, bold, italic);
        }
        return getTypeface(descriptor.family, bold, italic);
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public synchronized void resetAndRefresh() {
        snapshot.loader.dispose();
        snapshot = new FontSnapshot(discovery.get());
        typefaceCache.clear();
        discovery.requestRefresh(true, false);
    }

    /**
     * The sorted set merges discovered and asset families with the three fixed names. Duplicates
     * are removed only when spelled identically, because the comparison is case-sensitive.
     */
    public void listFamilies(ArrayList list) {
        TreeSet families = new TreeSet<>(discovery.get().keySet());
        families.addAll(loadFontsXml().keySet());
        families.add("Droid Sans");
        families.add("Droid Serif");
        families.add("Droid Mono");
        list.addAll(families);
    }

    public long getGeneration() {
        return generation.get();
    }

    /**
     * Binds one discovered family map to its own parsing cache and per-family style arrays. It is
     * discarded as a unit when the map changes or a reset occurs.
     */
    final class FontSnapshot {
        final AsyncFileCache loader;
        final Map families;
        final Map styleCache = new java.util.concurrent.ConcurrentHashMap<>();

        FontSnapshot(Map families) {
            this.families = families;
            FontSnapshot snapshot = this;
            this.loader = new AsyncFileCache(loadExecutor, new SnapshotLoader(FontManager.this),
                    () -> snapshot.notifyIfCurrent());
        }

        public static FontFamily loadFile(FontManager manager, UriFile file) {
            return manager.copyAndParseFont(file);
        }

        private void notifyIfCurrent() {
            // Both checks are needed: only the installed snapshot, whose map discovery still
            // returns, may trigger listeners, so loads finishing for stale snapshots stay silent.
            if (snapshot == this && discovery.get() == families) {
                scheduleListenerNotify();
            }
        }
    }
}
