/*
 * Turns a delete-book-from-cloud broadcast into a unique WorkManager job for
 * CloudBookDeletionWorker, which waits for a network connection. It drops intents with the wrong
 * action, no book id, an empty account or no hashes.
 */
package org.zenvovel.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.work.Data;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

@Keep
public class CloudBookDeletionReceiver extends BroadcastReceiver {
    private static final String WORK_NAME = "org.zenvovel.sync.CLOUD_BOOK_DELETION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"android.fbreader.action.DELETE_BOOK_FROM_CLOUD".equals(intent.getAction())) {
            return;
        }

        // -1 stands for an absent id and ends processing below.
        final long bookId = intent.getLongExtra("bookId", -1);
        final String cloudAccount = intent.getStringExtra("cloudAccount");
        final String[] hashes = intent.getStringArrayExtra("bookHashes");
        if (bookId == -1 || cloudAccount == null || cloudAccount.isEmpty() || hashes == null || hashes.length == 0) {
            return;
        }

        // These keys must match the ones CloudBookDeletionWorker reads.
        final Data input = new Data.Builder()
                .putLong("bookId", bookId)
                .putString("cloudAccount", cloudAccount)
                .putStringArray("bookHashes", hashes)
                .build();
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // The casts narrow the builder's generic return types back to the concrete builder and
        // request.
        final OneTimeWorkRequest request = (OneTimeWorkRequest)((OneTimeWorkRequest.Builder)((OneTimeWorkRequest.Builder)new OneTimeWorkRequest.Builder(CloudBookDeletionWorker.class)
                .setConstraints(constraints))
                .setInputData(input))
                .build();
        // The work name includes the book id, e.g. "org.zenvovel.sync.CLOUD_BOOK_DELETION:42".
        // Requests for different books therefore never share a name.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME + ":" + bookId, ExistingWorkPolicy.REPLACE, request);
    }
}
