/*
 * Responds to taps on custom-data elements by starting the video player activity with a list of
 * video sources taken from the element's data keys.
 */
package org.zenvovel.app.widget;

import android.content.Intent;

import java.util.ArrayList;

import app.reader.ui.ElementTapHandler;
import app.reader.ui.ReaderView;
import app.textposition.CustomDataPosition;
import app.textposition.RangePosition;
import org.zenvovel.text.view.HitTarget;

import org.zenvovel.common.BaseActivity;
import org.zenvovel.tts.VideoPlayerActivity;

final class VideoOpenAction extends ElementTapHandler {
    VideoOpenAction(ReaderView readerView) {
        super(readerView, CustomDataPosition.class);
    }

    @Override
    protected void onHit(RangePosition position, HitTarget filter) {
        // A null reader activity means the tap does nothing.
        final BaseActivity activity = ((TextWidgetExt) owner).getReaderActivity();
        if (activity == null) {
            return;
        }
        // Only the map's keys are sent, copied into an ArrayList as putStringArrayListExtra
        // requires. Their order follows the map's key iteration.
        activity.startActivity(
                new Intent(activity, VideoPlayerActivity.class).putStringArrayListExtra(
                        "videoSources",
                        new ArrayList<>(((CustomDataPosition) position).data.keySet())
                )
        );
    }
}
