/*
 * Loads catalog icons into TextView labels as start drawables, sized 24 dp. A shared singleton
 * caches each catalog's icon URL in SharedPreferences under its normalized href. With a cached URL
 * the bitmap loads right away for that label. Otherwise one metainfo request per href is made,
 * labels asking for the same href meanwhile join a waiting list, and the result is posted to the
 * main thread. The icon is applied only to labels whose tag still holds that href, so recycled
 * labels are skipped.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;

final class CatalogIconLoader {
    /**
     * Created once from the application context, so it never holds onto an activity.
     */
    private static CatalogIconLoader instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // normalized catalog href → views waiting for the icon URL
    private final Map<String, List<WeakReference<TextView>>> pendingRequests = new HashMap<>();

    private CatalogIconLoader(Context context) {
        this.context = context;

        this.prefs = context.getSharedPreferences("networkCatalogueIcons", Context.MODE_PRIVATE);
    }

    /**
     * Runs on the main thread. On an empty URL (which includes failure) or with no waiters, the
     * catalog is closed and nothing is cached. Otherwise the URL is stored for later calls and the
     * icon is loaded.
     */
    private void onIconUrlLoaded(String href, Catalog catalog, String iconUrl) {
        List<WeakReference<TextView>> views = pendingRequests.remove(href);
        if (TextUtils.isEmpty(iconUrl) || views == null) {
            catalog.close();
            return;
        }
        prefs
            .edit()
            .putString(href, iconUrl)
            .apply();
        loadIcon(href, catalog, iconUrl, views);
    }

    /**
     * Returns null instead of propagating a creation failure; callers skip the label in that case.
     */
    private static Catalog openCatalog(String href) {
        try {
            return Catalog.create(href);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static synchronized CatalogIconLoader getInstance(Context context) {
        if (instance == null) {
            instance = new CatalogIconLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The catalog is closed first, whether or not the bitmap loaded.
     */
    private void applyIconToViews(Catalog catalog,
                                  List<WeakReference<TextView>> views,
                                  String href,
                                  int size,
                                  Bitmap bitmap) {
        catalog.close();
        if (bitmap == null) {
            return;
        }
        for (final WeakReference<TextView> ref : views) {
            final TextView view = ref.get();
            // A label rebound to another catalog, or cleared with clearIconTag, has a different
            // tag and is left alone.
            if (view == null || !href.equals(view.getTag(BookshelfResourceIds.resUpperO))) {
                continue;
            }
            setIcon(view, bitmap, size);
        }
    }

    private void loadIcon(String href,
                          Catalog catalog,
                          String iconUrl,
                          List<WeakReference<TextView>> views) {
        // Converts 24 dp to pixels; at density 2.0 this gives 48 px for both width and height.
        final int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        BookCovers.loadBitmapFromCatalog(
            context, catalog, iconUrl, size, size,
            bitmap -> applyIconToViews(catalog, views, href, size, bitmap)
        );
    }

    /**
     * Clearing the tag makes any icon still loading skip this label.
     */
    static void clearIconTag(TextView view) {
        view.setTag(BookshelfResourceIds.resUpperO, null);
    }

    void loadIconFor(CatalogInfo catalog, TextView label) {
        final String key = CatalogInfo.normalizeUrl(catalog.href);
        // The tag records which catalog this label currently waits for; applyIconToViews checks
        // it.
        label.setTag(BookshelfResourceIds.resUpperO, key);
        final String cachedIconUrl = prefs.getString(key, "");
        if (!TextUtils.isEmpty(cachedIconUrl)) {
            final Catalog openCatalog = openCatalog(catalog.href);
            if (openCatalog != null) {
                loadIcon(key, openCatalog, cachedIconUrl, Collections.singletonList(new WeakReference<>(label)));
            }
            // With a cached URL no waiting list is used; if the catalog cannot be opened the label
            // simply gets no icon.
            return;
        }
        final List<WeakReference<TextView>> waiters = pendingRequests.get(key);
        if (waiters != null) {
            waiters.add(new WeakReference<>(label));
            return;
        }
        final List<WeakReference<TextView>> newWaiters = new ArrayList<>();
        newWaiters.add(new WeakReference<>(label));
        pendingRequests.put(key, newWaiters);
        final Catalog openCatalog = openCatalog(catalog.href);
        if (openCatalog == null) {
            // Nothing would ever complete this entry, so it is removed to let a later call retry.
            pendingRequests.remove(key);
            return;
        }
        openCatalog.requestMetainfo(new Catalog.MetainfoListener() {
            @Override
            public void onSuccess(String title, String iconUrl) {
                mainHandler.post(() -> onIconUrlLoaded(key, openCatalog, iconUrl));
            }

            @Override
            public void onFailure(ErrorResponse response) {
                mainHandler.post(() -> onIconUrlLoaded(key, openCatalog, ""));
            }
        });
    }

    private void setIcon(TextView label, Bitmap bitmap, int size) {
        if (bitmap == null) {
            return;
        }
        final Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setBounds(0, 0, size, size);
        // Removes any tint so the bitmap's own colors show.
        TextViewCompat.setCompoundDrawableTintList(label, null);
        label.setCompoundDrawablesRelative(drawable, null, null, null);
    }
}
