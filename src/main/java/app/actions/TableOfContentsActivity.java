package app.actions;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.io.IOException;
import java.util.Map;

import app.zalnemex.R;

import org.zenvovel.common.BaseActivity;

import toc.TextModel;
import toc.TocResult;
import toc.TocTree;

/**
 * The table of contents of the reader's book (route TABLE_OF_CONTENTS), opened for result 25 when
 * there is no side panel. It lists the entries the reader sends (inline or as the TOC file) with
 * their page numbers, marks the entry of the reader's current paragraph, and returns the
 * paragraph of the chosen entry as the reference extra.
 */
public final class TableOfContentsActivity extends BaseActivity {
	@Override
	protected int layoutId() {
		return R.layout.reader_list_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(StringRes.tocTitle);
		final Intent intent = getIntent();
		final TextModel model = readModel(intent);
		if (model == null) {
			finish();
			return;
		}
		final ListView listView = (ListView) findViewById(android.R.id.list);
		final TocAdapter adapter = new TocAdapter(this,
				(Map) intent.getSerializableExtra(String.valueOf(TocResult.Extra.page_map)),
				model.elements,
				intent.getBooleanExtra(String.valueOf(TocResult.Extra.select_all_matching_references), false),
				reference -> onReferenceSelected(reference));
		listView.setAdapter(adapter);
		// The reader sends the paragraph it shows; without it no entry is marked.
		final Object current = intent.getExtras() != null ? intent.getExtras().get(String.valueOf(TocResult.Extra.reference)) : null;
		final TocTree element = current instanceof Integer ? model.getElement((Integer) current) : null;
		adapter.setCurrentElement(listView, element);
	}

	private static TextModel readModel(Intent intent) {
		try {
			final String data = intent.getStringExtra(String.valueOf(TocResult.Extra.data));
			if (data != null) {
				return TextModel.parse(data);
			}
			final String path = intent.getStringExtra(String.valueOf(TocResult.Extra.file_path));
			return path != null ? TextModel.read(path) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private void onReferenceSelected(int reference) {
		setResult(RESULT_OK, new Intent().putExtra(String.valueOf(TocResult.Extra.reference), reference));
		finish();
	}
}
