package org.zenvovel.app.format;

import android.content.Intent;

import org.geometerplus.fbreader.plugin.base.BasePluginActivity;
import org.geometerplus.fbreader.plugin.base.PluginView;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.compound.document.CachedDocument;
import org.zenvovel.compound.document.CompoundDocumentException;
import org.zenvovel.format.FormatPlugin;
import org.zenvovel.format.ImageFormatPlugin;
import org.zenvovel.format.PluginCollection;
import org.zenvovel.tts.ReadAloudPanel;

/**
 * Reader activity for the page-image formats (PDF, DjVu). The launcher sends books whose plugin
 * is an ImageFormatPlugin here; the document comes from that plugin.
 */
public class FBReaderExt extends BasePluginActivity {
	/**
	 * Boolean extra set by the launcher for a READ_ALOUD request: reading starts once the book is
	 * open.
	 */
	public static final String READ_ALOUD_ON_OPEN = "org.zenvovel.app.format.READ_ALOUD_ON_OPEN";

	@Override
	public CachedDocument createCompoundDocument(Book book) {
		final FormatPlugin plugin = PluginCollection.instance(this).pluginForBook(book, false);
		return plugin instanceof ImageFormatPlugin ? ((ImageFormatPlugin) plugin).createDocument() : null;
	}

	/**
	 * This activity has no other way to open a document that failed, so the caller shows its error
	 * dialog.
	 */
	@Override
	protected boolean applyDocument(Book book, CompoundDocumentException error) {
		return false;
	}

	@Override
	protected void onBookChanged(Book book) {
		final Intent intent = getIntent();
		if (intent == null || !intent.getBooleanExtra(READ_ALOUD_ON_OPEN, false)) {
			return;
		}
		// Consumed once, so a later reload of the same intent does not start reading again.
		intent.removeExtra(READ_ALOUD_ON_OPEN);
		final PluginView view = getReaderView();
		if (view != null) {
			ReadAloudPanel.show(view, busy -> scheduleBarUpdate(false), null);
		}
	}

	@Override
	protected void removeBookmark(Bookmark bookmark) {
		final PluginView view = getReaderView();
		if (view != null) {
			view.removeBookmark(bookmark);
		}
	}
}
