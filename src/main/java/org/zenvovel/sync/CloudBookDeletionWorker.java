/*
 * Carries out a queued cloud deletion. It asks the server to delete the books with the given
 * hashes, then marks the local book as deleted for that account and strips its cloud URIs,
 * removing the record when no URIs remain. A missing local book still counts as success once the
 * server call has gone through.
 */
package org.zenvovel.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;

import org.zenvovel.book.Book;
import org.zenvovel.library.LibraryClient;

@Keep
public class CloudBookDeletionWorker extends Worker {
    private static final String TAG = "FBReader.Sync";

    public CloudBookDeletionWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        final long bookId = getInputData().getLong("bookId", -1);
        final String cloudAccount = getInputData().getString("cloudAccount");
        final String[] hashes = getInputData().getStringArray("bookHashes");
        // Bad input cannot improve on retry, so the job fails for good.
        if (bookId == -1 || cloudAccount == null || cloudAccount.isEmpty() || hashes == null || hashes.length == 0) {
            return Result.failure();
        }

        try {
            // The hashes go as one comma-joined value, so {"a1", "b2"} is sent as "a1,b2".
            NativeCloudRequest.post(
                    getApplicationContext(),
                    "app/delete.books.by.hashes",
                    Collections.singletonMap("hashes", String.join(",", hashes)),
                    true
            );

            final LibraryClient library = LibraryClient.getInstance(getApplicationContext());
            final Book book = library.getBookById(bookId);
            if (book == null) {
                return Result.success();
            }

            library.setOptionForBook(book, "cloud:" + cloudAccount, "deleted");
            final Book cloudCopy = library.removeCloudUris(book, cloudAccount);
            if (cloudCopy != null && cloudCopy.uris().isEmpty()) {
                library.removeBook(cloudCopy, false);
            }
            return Result.success();
        } catch (NativeCloudRequest.RequestException e) {
            Log.w(TAG, "cloud book deletion failed", e);
            // Unlike the bookmarks worker, code 1 ends the job here, and any other request error
            // retries it. Since the server call comes first, a failure there leaves local data
            // unchanged.
            return e.code == 1 ? Result.failure() : Result.retry();
        } catch (Throwable t) {
            Log.e(TAG, "cloud book deletion: unexpected failure", t);
            return Result.failure();
        }
    }
}
