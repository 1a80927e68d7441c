package org.zenvovel.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.work.Data;

import o0.O_2;
import o0.d_2;
import o0.j_2;
import o0.w_2;
import o0.y_2;

@Keep
public class CloudBookDeletionReceiver extends BroadcastReceiver {
    private static final String WORK_NAME = "org.zenvovel.sync.CLOUD_BOOK_DELETION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null intent, is ignored.
        if (intent == null || !"android.fbreader.action.DELETE_BOOK_FROM_CLOUD".equals(intent.getAction())) {
            return;
        }

        final long bookId = intent.getLongExtra("bookId", -1);
        final String cloudAccount = intent.getStringExtra("cloudAccount");
        final String[] hashes = intent.getStringArrayExtra("bookHashes");
        // A broadcast missing any required extra is dropped. -1 is the value read when bookId is
        // absent.
        if (bookId == -1 || cloudAccount == null || cloudAccount.isEmpty() || hashes == null || hashes.length == 0) {
            return;
        }

        // These keys must match the ones read in CloudBookDeletionWorker.doWork.
        final Data input = new Data.Builder()
                .putLong("bookId", bookId)
                .putString("cloudAccount", cloudAccount)
                .putStringArray("bookHashes", hashes)
                .build();
        final d_2 constraints = new d_2.a_2()
                .b(w_2.CONNECTED)
                .a();
        final y_2 request = (y_2)((y_2.a_2)((y_2.a_2)new y_2.a_2(CloudBookDeletionWorker.class)
                .h(constraints))
                .k(input))
                .a();
        // The work name includes the book id, e.g. "org.zenvovel.sync.CLOUD_BOOK_DELETION:42".
        // Requests for different books therefore never share a name.
        O_2.h(context).g(WORK_NAME + ":" + bookId, j_2.REPLACE, request);
    }
}
