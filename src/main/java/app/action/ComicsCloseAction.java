/*
 * Toggles read-aloud in the reader view when speech is ready. It is enabled only for book texts
 * that are not CBZ, CBR or CB7, and only while an audio output is present.
 */
package app.action;

import app.actions.Action;

import app.reader.ui.ReaderView;

import tts.audio.TtsAudioUtils;

import org.zenvovel.app.FBReaderTextActivity;
import org.zenvovel.app.widget.TextWidgetExt;
import org.zenvovel.text.TextDatabase;

public class ComicsCloseAction extends Action {
    public ComicsCloseAction(FBReaderTextActivity activity) {
        super(activity);
    }

    @Override
    public boolean isEnabled() {
        ReaderView view = ((FBReaderTextActivity) this.owner).getReaderView();
        if (view == null || view.getBook() == null) {
            return false;
        }
        // A null text model, or a model in one of the three listed formats, leaves the action
        // disabled. A model with format "EPUB", for example, falls through to the audio output
        // check.
        TextDatabase.BookText textModel = view.primaryView.getTextModel();
        if (textModel != null && !"CBZ".equals(textModel.format) && !"CBR".equals(textModel.format) && !"CB7".equals(textModel.format)) {
            return TtsAudioUtils.hasAudioOutput(this.owner);
        }
        return false;
    }

    @Override
    protected void run(Object... args) {
        if (TtsAudioUtils.isReadyToSpeak(this.owner)) {
            ((FBReaderTextActivity) this.owner).scheduleBarUpdate(false);
            TextWidgetExt view = ((FBReaderTextActivity) this.owner).getReaderView();
            if (view != null) {
                view.toggleReadAloud();
            }
        }
    }
}
