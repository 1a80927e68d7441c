package pluginfooter;

import app.progress.ProgressPanel;

import org.geometerplus.fbreader.plugin.base.PluginView;

/**
 * The footer of the page-image reader: the progress bar over the pages, with a tick for each
 * table-of-contents entry at its page.
 */
public final class PluginFooter extends ProgressPanel {
	public PluginFooter(PluginView view) {
		super(view);
	}

	/**
	 * An entry's reference is its page index; the bar counts pages from 1.
	 */
	@Override
	protected int pageForMark(int reference) {
		return reference + 1;
	}

	@Override
	protected boolean showsMarks() {
		return true;
	}
}
