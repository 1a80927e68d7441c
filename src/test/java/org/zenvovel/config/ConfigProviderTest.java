package org.zenvovel.config;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The config store: values kept per (group, name) by the provider that the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {
    private static final String BASE = "content://app.zalnemex.config/";

    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    private void set(String group, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("groupName", group);
        values.put("name", name);
        values.put("value", value);
        resolver.insert(Uri.parse(BASE + "set"), values);
    }

    private String get(String group, String name) {
        try (Cursor c = resolver.query(Uri.parse(BASE + "get"), new String[0], null, new String[]{group, name}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void storesOverwritesListsAndDeletesValues() {
        set("Options", "FontSize", "18");
        set("Options", "FontSize", "22");
        set("Options", "Margin", "4");
        set("Colors", "Background", "white");
        assertEquals("22", get("Options", "FontSize"));

        try (Cursor c = resolver.query(Uri.parse(BASE + "values"), new String[0], null, new String[]{"Options"}, null)) {
            assertEquals(2, c.getCount());
        }
        try (Cursor c = resolver.query(Uri.parse(BASE + "groups"), new String[0], null, null, null)) {
            assertEquals(2, c.getCount());
        }

        assertEquals(1, resolver.delete(Uri.parse(BASE + "delete"), null, new String[]{"Options", "Margin"}));
        assertEquals(null, get("Options", "Margin"));
        assertEquals(1, resolver.delete(Uri.parse(BASE + "deleteGroup"), null, new String[]{"Colors"}));
        assertEquals(null, get("Colors", "Background"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesUnknownPaths() {
        resolver.query(Uri.parse(BASE + "unknown"), new String[0], null, null, null);
    }
}
