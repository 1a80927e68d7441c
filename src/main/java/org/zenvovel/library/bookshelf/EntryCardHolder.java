package org.zenvovel.library.bookshelf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.zenvovel.nativelib.network.CatalogEntry;
import org.zenvovel.nativelib.network.Entry;

/**
 * A shelf row for an entry that is no book (a catalog or a link found by a search): its icon,
 * title and summary. A click opens it.
 */
final class EntryCardHolder extends RecyclerView.ViewHolder {
	private final ImageView iconView;
	private final TextView titleView;
	private final TextView summaryView;

	private EntryCardHolder(View itemView) {
		super(itemView);
		iconView = itemView.findViewById(ViewIds.folderCover);
		titleView = itemView.findViewById(ViewIds.title);
		summaryView = itemView.findViewById(ViewIds.subtitle);
	}

	/** The view type is the layout: Layouts.entryCard or Layouts.entryRow. */
	static EntryCardHolder create(ViewGroup parent, int viewType) {
		return new EntryCardHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
	}

	void bind(Entry entry, Runnable onOpen) {
		titleView.setText(entry.getTitle());
		String summary = null;
		if (entry instanceof CatalogEntry) {
			final CatalogEntry catalogEntry = (CatalogEntry) entry;
			summary = catalogEntry.getSummary();
			CoverLoader.loadCover(itemView.getContext(), catalogEntry.getCatalog(), catalogEntry.getIconUrl(), R$drawable.folder, iconView);
		} else {
			CoverLoader.loadCover(itemView.getContext(), null, null, R$drawable.folder, iconView);
		}
		summaryView.setText(summary);
		summaryView.setVisibility(summary != null && !summary.isEmpty() ? View.VISIBLE : View.GONE);
		itemView.setOnClickListener(v -> onOpen.run());
	}

	void recycle() {
		itemView.setOnClickListener(null);
		CoverLoader.loadCover(itemView.getContext(), null, null, R$drawable.folder, iconView);
	}
}
