package footer;

import app.progress.ProgressPanel;
import app.reader.ui.ReaderView;

/**
 * The footer of the text reader: the progress bar of the main text, with a tick for each
 * table-of-contents entry at the page where the entry starts.
 */
public final class ReaderFooter extends ProgressPanel {
	private final ReaderView myReaderView;

	public ReaderFooter(ReaderView view) {
		super(view);
		myReaderView = view;
	}

	/**
	 * The page of the main text where the paragraph of the entry lies.
	 */
	@Override
	protected int pageForMark(int reference) {
		return myReaderView.primaryView.getPageNumberAt(reference, true);
	}

	/**
	 * The entries belong to the main text, so they are marked only while it is shown.
	 */
	@Override
	protected boolean showsMarks() {
		return myReaderView.isPrimaryActive() && myReaderView.getTextPosition() != null;
	}
}
