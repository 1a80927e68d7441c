/*
 * Responds to taps on image elements by starting the image viewer activity, passing the image path
 * and the current book in the intent.
 */
package org.zenvovel.app.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import app.reader.ui.ElementTapHandler;
import app.reader.ui.ReaderView;
import app.textposition.ImagePosition;
import app.textposition.RangePosition;
import org.zenvovel.text.view.HitTarget;

import util.ViewFinder;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.image.ImageViewActivity;
import org.zenvovel.book.BookIntents;
import org.zenvovel.common.BaseActivity;

class ImageOpenAction extends ElementTapHandler {
    ImageOpenAction(ReaderView readerView) {
        // ImagePosition.class is handed to the base handler, and onHit casts its position to
        // ImagePosition on that basis.
        super(readerView, ImagePosition.class);
    }

    @Override
    protected void onHit(RangePosition position, HitTarget filter) {
        try {
            Intent intn = new Intent();
            intn.setClass(owner.getContext(), ImageViewActivity.class);
            intn.putExtra(
                    "fbreader.imageview.json",
                    ((ImagePosition) position).image.path
            );
            BookIntents.putBookInIntent(intn, owner.getBook());
            // The activity is found from the view. If none is found, nothing starts. Request code
            // 31 tags the result when it returns to that activity. A missing viewer activity is
            // only logged.
            final BaseActivity activity = (FBReaderTextActivity) ViewFinder.findActivity(owner);
            if (activity != null)
                activity.startActivityForResult(intn, 31);
        } catch (ActivityNotFoundException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
    }
}
