/*
 * Content provider that stores string values keyed by group and name in a single table of a
 * private SQLite database. onCreate maps paths under the authority "<package>.config" to request
 * codes. query serves get, groups and values, insert serves set, and delete serves delete and
 * deleteGroup; any other path throws IllegalArgumentException. The group and name are passed in
 * selectionArgs, in that order, and the selection string is ignored. The database opens on the
 * first request, and its schema is created or upgraded to version 2 before any request uses it.
 */
package org.zenvovel.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

public class ConfigProvider extends ContentProvider {
    private volatile SQLiteDatabase myDatabase;
    private final Object myDatabaseLock = new Object();
    /**
     * -1 is UriMatcher.NO_MATCH for the root; the request codes are registered in onCreate.
     */
    private final UriMatcher myMatcher = new UriMatcher(-1);

    /**
     * Opens the database lazily, once. The volatile field and the lock stop concurrent callers
     * from opening it twice, and the field is set only after the schema is up to date.
     */
    private SQLiteDatabase getDatabase() {
        if (myDatabase == null) {
            synchronized (myDatabaseLock) {
                if (myDatabase == null) {
                    // Mode 0 is Context.MODE_PRIVATE, so only this app can open the file.
                    SQLiteDatabase database = getContext().openOrCreateDatabase("config.db", 0, null);
                    upgradeSchema(database);
                    myDatabase = database;
                }
            }
        }
        return myDatabase;
    }

    /**
     * Version 0 creates the table and version 1 purges old per-file rows. Every version, including
     * 2 and any other number, ends set to 2.
     */
    private void upgradeSchema(SQLiteDatabase database) {
        int version = database.getVersion();
        if (version == 0) {
            // The primary key on (groupName, name) is the conflict that insert's replace mode
            // resolves.
            database.execSQL("CREATE TABLE IF NOT EXISTS config (groupName VARCHAR, name VARCHAR, value VARCHAR, PRIMARY KEY(groupName, name) )");
        } else if (version == 1) {
            // drops obsolete per-file entries (groups starting with '/')
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement("DELETE FROM config WHERE name=? AND groupName LIKE ?");
            try {
                // Parameter 2 stays bound to "/%" across every execute, and only parameter 1 is
                // rebound for each name.
                statement.bindString(2, "/%");
                statement.bindString(1, "Size");
                statement.execute();
                statement.bindString(1, "Title");
                statement.execute();
                statement.bindString(1, "Language");
                statement.execute();
                statement.bindString(1, "Encoding");
                statement.execute();
                statement.bindString(1, "AuthorSortKey");
                statement.execute();
                statement.bindString(1, "AuthorDisplayName");
                statement.execute();
                statement.bindString(1, "EntriesNumber");
                statement.execute();
                statement.bindString(1, "TagList");
                statement.execute();
                statement.bindString(1, "Sequence");
                statement.execute();
                statement.bindString(1, "Number in seq");
                statement.execute();
            } finally {
                statement.close();
            }
            // Also removes rows whose name starts with "Entry" in those same groups.
            database.execSQL("DELETE FROM config WHERE name LIKE 'Entry%' AND groupName LIKE '/%'");
            database.setTransactionSuccessful();
            database.endTransaction();
            // VACUUM runs after endTransaction because SQLite cannot vacuum inside a transaction.
            // It compacts the file after the deletions.
            database.execSQL("VACUUM");
            SQLiteDatabase.releaseMemory();
            System.gc();
            System.gc();
        }
        database.setVersion(2);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = myMatcher.match(uri);
        if (match == 3) {
            // For code 3, selectionArgs must be {group, name}; for code 4 only {group}. The return
            // value is the number of rows removed.
            return getDatabase().delete("config", "groupName=? AND name=?", selectionArgs);
        }
        if (match == 4) {
            return getDatabase().delete("config", "groupName=?", selectionArgs);
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        if (myMatcher.match(uri) != 2) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so setting an existing group
        // and name pair overwrites its value.
        getDatabase().insertWithOnConflict("config", null, contentValues, 5);
        return null;
    }

    @Override
    public boolean onCreate() {
        // Codes: get 1, set 2, delete 3, deleteGroup 4, groups 5, values 6.
        String fullPackage = getContext().getPackageName() + ".config";
        myMatcher.addURI(fullPackage, "get", 1);
        myMatcher.addURI(fullPackage, "set", 2);
        myMatcher.addURI(fullPackage, "delete", 3);
        myMatcher.addURI(fullPackage, "deleteGroup", 4);
        myMatcher.addURI(fullPackage, "groups", 5);
        myMatcher.addURI(fullPackage, "values", 6);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = myMatcher.match(uri);
        if (match == 1) {
            // Returns a cursor with one value column, which is empty when the pair is absent.
            return getDatabase().rawQuery("SELECT value FROM config WHERE groupName=? AND name=?", selectionArgs);
        }
        if (match == 5) {
            // Lists each group name once and takes no arguments.
            return getDatabase().rawQuery("SELECT DISTINCT groupName FROM config", null);
        }
        if (match == 6) {
            return getDatabase().rawQuery("SELECT name,value FROM config WHERE groupName = ?", selectionArgs);
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Values change only through insert, which replaces. update changes no rows and reports 0.
        return 0;
    }
}
