package app.actions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import toc.TocTree;

/**
 * Lists the table of contents in the side panel: each entry's title, indented by its depth, and
 * its page number from the page map. The entry of the current place is checked; with
 * selectAllMatching every entry of the same reference is checked with it. A click hands the
 * entry's reference to the listener.
 */
final class TocAdapter extends BaseAdapter {
	interface OnReferenceSelected {
		void onSelected(int reference);
	}

	private final android.app.Activity activity;
	private final Map pageMap;
	private final List<TocTree> elements;
	private final boolean selectAllMatching;
	private final OnReferenceSelected listener;
	private TocTree current;

	TocAdapter(android.app.Activity activity, Map pageMap, List<TocTree> elements, boolean selectAllMatching, OnReferenceSelected listener) {
		this.activity = activity;
		this.pageMap = pageMap;
		this.elements = elements;
		this.selectAllMatching = selectAllMatching;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public TocTree getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Checks the current entry (and its matches) and scrolls the list to it; null clears the marks.
	 */
	void setCurrentElement(ListView listView, TocTree element) {
		if (element == current) {
			return;
		}
		current = element;
		listView.setChoiceMode(selectAllMatching ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		listView.clearChoices();
		int first = -1;
		for (int i = 0; i < elements.size(); ++i) {
			final TocTree e = elements.get(i);
			if (e == element || selectAllMatching && element != null && element.page != null && element.page.equals(e.page)) {
				listView.setItemChecked(i, true);
				if (first == -1) {
					first = i;
				}
			}
		}
		if (first != -1) {
			listView.setSelection(first);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_activated_2, parent, false);
		final TocTree element = getItem(position);
		final TextView title = (TextView) view.findViewById(android.R.id.text1);
		final TextView page = (TextView) view.findViewById(android.R.id.text2);
		title.setText(element.title);
		final Object pageNumber = pageMap != null && element.page != null ? pageMap.get(element.page) : null;
		page.setText(pageNumber != null ? String.valueOf(pageNumber) : "");
		final float density = activity.getResources().getDisplayMetrics().density;
		// 16 dp more indent for each level below the first.
		view.setPaddingRelative(Math.round(density * 16 * Math.max(element.level, 1)), view.getPaddingTop(),
				view.getPaddingEnd(), view.getPaddingBottom());
		view.setOnClickListener(v -> {
			if (element.page != null) {
				listener.onSelected(element.page);
			}
		});
		return view;
	}
}
