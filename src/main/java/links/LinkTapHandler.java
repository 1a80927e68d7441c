package links;

import app.reader.ui.ElementTapHandler;
import app.reader.ui.ReaderView;
import app.textposition.ElementPosition;

/**
 * Base of the handlers of taps on the words of a link.
 */
public abstract class LinkTapHandler extends ElementTapHandler {
	protected LinkTapHandler(ReaderView owner) {
		super(owner, ElementPosition.class);
	}
}
