/*
 * A RecyclerView holder that shows one BookEntry either as a list row (view type 1) or as a card
 * (any other type). create inflates the layout for the type, optionally forces its width, and the
 * constructor looks up the views. bind fills in the title, authors, price and cover, then hands
 * the root and badge views to the BookEntryActions listener, which supplies click and action
 * behavior. unbind and recycle clear handlers, the tag and the image so a reused holder keeps
 * nothing from its last entry. The static helpers compute a card width that leaves part of the
 * next card in view.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.GlideCoverLoader;
import org.zenvovel.md.MdThemeAttrs;
import org.zenvovel.md.MdThemeUtils;
import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;

final class BookEntryViewHolder extends RecyclerView.ViewHolder {
	private final TextView titleView;
	private final TextView subtitleView;
	private final ImageView coverView;
	private final View badgeView;
	private final TextView priceView;
	private final View rootView;
	private final BookEntryActions listener;

	/**
	 * List and card layouts use different view IDs, so the view type picks which set to look up;
	 * in the list layout the inflated view is itself the root.
	 */
	private BookEntryViewHolder(View itemView, int viewType, BookEntryActions listener) {
		super(itemView);
		this.listener = listener;
		if (viewType == 1) {
			rootView = itemView;
			coverView = itemView.findViewById(BookshelfResourceIds.listCover);
			titleView = itemView.findViewById(BookshelfResourceIds.listTitle);
			subtitleView = itemView.findViewById(BookshelfResourceIds.listAuthors);
			priceView = itemView.findViewById(BookshelfResourceIds.listPrice);
		} else {
			rootView = itemView.findViewById(BookshelfResourceIds.cardRoot);
			coverView = itemView.findViewById(BookshelfResourceIds.cardCover);
			titleView = itemView.findViewById(BookshelfResourceIds.cardTitle);
			subtitleView = itemView.findViewById(BookshelfResourceIds.cardAuthors);
			priceView = itemView.findViewById(BookshelfResourceIds.cardPrice);
		}
		badgeView = itemView.findViewById(BookshelfResourceIds.bookAction);
		ProgressBar progressBar = itemView.findViewById(BookshelfResourceIds.bookProgress);
		// The progress bar gets a custom stepped spinner sized by screen density and tinted with
		// the theme's progress color.
		progressBar.setIndeterminateDrawable(new IndeterminateSpinnerDrawable(
			itemView.getResources().getDisplayMetrics().density,
			MdThemeUtils.resolveColorAttr(itemView.getContext(), MdThemeAttrs.progressColor)
		));
		// Only card type 0 moves the badge to the bottom end with a 6dp end margin; the cast
		// requires the badge's parent to be a FrameLayout.
		if (viewType == 0 && badgeView != null) {
			FrameLayout.LayoutParams params =
				(FrameLayout.LayoutParams) badgeView.getLayoutParams();
			params.gravity = Gravity.BOTTOM | Gravity.END;
			params.setMarginEnd(dpToPx(itemView, 6));
			badgeView.setLayoutParams(params);
		}
		// INVISIBLE keeps the reserved slot's space in the layout, while GONE collapses the hidden
		// views; the badge also starts hidden until onBindActions receives it.
		invisibleView(itemView, BookshelfResourceIds.reservedSlot);
		hideView(itemView, BookshelfResourceIds.hiddenLabel);
		hideView(itemView, BookshelfResourceIds.hiddenInfo);
		hideView(itemView, BookshelfResourceIds.bookAction);
	}

	/**
	 * Trims each name and drops null or blank ones, so {" Ann ", "", null, "Bo"} gives "Ann, Bo".
	 * It returns null when nothing remains, which lets bindText hide the subtitle.
	 */
	private CharSequence joinAuthors(String[] authors) {
		if (authors == null || authors.length == 0) {
			return null;
		}
		java.util.ArrayList<String> cleanAuthors = new java.util.ArrayList<>();
		for (String author : authors) {
			if (author != null && !author.trim().isEmpty()) {
				cleanAuthors.add(author.trim());
			}
		}
		return cleanAuthors.isEmpty() ? null : TextUtils.join(", ", cleanAuthors);
	}

	/**
	 * A cardWidth of 0 or less keeps the width from the layout XML. The parent is passed only so
	 * the view gets LayoutParams; RecyclerView attaches it itself.
	 */
	static BookEntryViewHolder create(ViewGroup parent, int viewType, int cardWidth, BookEntryActions listener) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResFor(viewType), parent, false);
		if (cardWidth > 0) {
			ViewGroup.LayoutParams params = itemView.getLayoutParams();
			params.width = cardWidth;
			itemView.setLayoutParams(params);
		}
		return new BookEntryViewHolder(itemView, viewType, listener);
	}

	/**
	 * Rounds to the nearest pixel, so 6dp at density 2.75 is 16.5, which becomes 17 px.
	 */
	private static int dpToPx(View view, int dp) {
		return Math.round(dp * view.getResources().getDisplayMetrics().density);
	}

	private static void hideView(View root, int viewId) {
		View view = root.findViewById(viewId);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * The content width is the screen width minus the outer padding on both sides.
	 */
	static int calculateCoverWidth(Context context) {
		int horizontalPadding = context.getResources().getDimensionPixelSize(BookshelfDimens.outerPadding);
		int contentWidth = context.getResources().getDisplayMetrics().widthPixels - horizontalPadding * 2;
		return calculateColumnWidth(context, contentWidth);
	}

	/**
	 * The column count comes from the portrait or landscape setting. Width is divided by a
	 * fractional count so the next item partly shows: 2 columns use 2.25, otherwise n - 0.67. For
	 * example, 1000 px with 3 columns gives 1000 / 2.33 ≈ 429, minus the gap. The result is never
	 * below 1.
	 */
	static int calculateColumnWidth(Context context, int contentWidth) {
		AppComponent component = AppComponent.get(context);
		int itemsPerRow = context.getResources().getConfiguration().orientation
			== Configuration.ORIENTATION_PORTRAIT
			? component.portraitColumns.getValue()
			: component.landscapeColumns.getValue();
		int gapWidth = context.getResources().getDimensionPixelSize(BookshelfDimens.innerPadding);
		float visibleItems = itemsPerRow == 2 ? 2.25f : itemsPerRow - 0.67f;
		return Math.max(1, Math.round(contentWidth / visibleItems) - gapWidth);
	}

	/**
	 * Returning true consumes the long press.
	 */
	private boolean onItemLongClick(BookEntry entry, View view) {
		listener.onLongPress(view, entry);
		return true;
	}

	/**
	 * Only view type 1 selects the list layout; every other value selects the card layout.
	 */
	static int layoutResFor(int viewType) {
		return viewType == 1
			? BookshelfResourceIdsSet.bookListLayout
			: BookshelfResourceIdsSet.bookCardLayout;
	}

	private static void invisibleView(View root, int viewId) {
		View view = root.findViewById(viewId);
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Empty or null text sets the view to GONE so the layout collapses; a missing view is skipped.
	 */
	private static void bindText(TextView view, CharSequence text) {
		if (view == null) {
			return;
		}
		view.setText(text);
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	/**
	 * The listener sees the root first, then the text, cover and actions are filled in. Visibility
	 * and the color filter are reset because the recycled ImageView may still carry the previous
	 * entry's state.
	 */
	void bind(BookEntry entry) {
		listener.onBindItem(rootView, entry);
		if (titleView != null) {
			String custom = entry.getTitle();
			titleView.setText(custom);
		}
		CharSequence price = PriceFormatter.formatPrices(entry.getPrice(), entry.getOldPrice());
		bindText(subtitleView, joinAuthors(entry.getAuthors()));
		bindText(priceView, price);
		coverView.setVisibility(View.VISIBLE);
		coverView.clearColorFilter();
		BookCovers.loadCover(itemView.getContext().getApplicationContext(), listener.getCatalog(entry), entry.getCoverUrl(), R$drawable.bks_readino_cover_placeholder, coverView);
		bindActions(entry);
		// Passing null when long press is off removes any handler left from an earlier bind of
		// this holder.
		rootView.setOnLongClickListener(listener.isLongPressEnabled() ? view -> onItemLongClick(entry, view) : null);
	}

	/** The holder is recycled: it keeps no handler of the entry it showed. */
	void unbind() {
		rootView.setOnClickListener(null);
		rootView.setOnLongClickListener(null);
		// Dropping the drawable keeps the previous cover from showing while a new one loads.
		coverView.setImageDrawable(null);
	}

	/**
	 * Can be called on its own to rebind only the root and badge actions for the entry.
	 */
	void bindActions(BookEntry entry) {
		listener.onBindActions(rootView, badgeView, entry);
	}

	/**
	 * The tag is cleared and the cover view is handed to GlideCoverLoader.clearCover with the
	 * application context.
	 */
	void recycle() {
		rootView.setTag(null);
		GlideCoverLoader.clearCover(itemView.getContext().getApplicationContext(), coverView);
	}

	/**
	 * Owner-supplied callbacks. During bind they run in this order: onBindItem, getCatalog,
	 * onBindActions, then isLongPressEnabled; onLongPress runs only when a long press happens.
	 */
	interface BookEntryActions {
		void onBindItem(View rootView, BookEntry entry);

		boolean isLongPressEnabled();

		void onLongPress(View view, BookEntry entry);

		Catalog getCatalog(BookEntry entry);

		void onBindActions(View rootView, View badgeView, BookEntry entry);
	}
}
