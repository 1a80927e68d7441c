/*
 * Base activity that finds the layout's list view by android.R.id.list in onCreate and uses an
 * adapter that also implements OnItemClickListener as the list's click handler.
 */
package org.zenvovel.md;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class MonochromeListActivity extends org.zenvovel.common.BaseActivity {

	private ListView listView;

	/**
	 * Needs onCreate to have run and found the list first, or this throws on a null listView.
	 */
	public final void setListAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
		if (adapter instanceof AdapterView.OnItemClickListener) {
			listView.setOnItemClickListener((AdapterView.OnItemClickListener)adapter);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = (ListView) findViewById(android.R.id.list);
	}
}
