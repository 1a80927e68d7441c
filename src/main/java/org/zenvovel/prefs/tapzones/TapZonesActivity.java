/*
 * Hosts the tap-zone editor. The toolbar close button and the options menu drive the TapZonesView
 * found by id. onPrepareOptionsMenu reads the view's addMode and isModified state back to show Add
 * or Cancel and to enable Reset. The view calls invalidateOptionsMenu after each saved change,
 * which keeps the menu in step with touch edits.
 */
package org.zenvovel.prefs.tapzones;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.appbar.MaterialToolbar;

import org.zenvovel.common.BaseActivity;
import org.zenvovel.md.MdThemeUtils;

import app.resources.AttrIds;
import prefsres.Ids;
import prefsres.Layouts;
import prefsres.Menus;
import prefsres.Strings;
import util.ViewFinder;

public class TapZonesActivity extends BaseActivity {

	@Override
	protected int layoutId() {
		return Layouts.tap_zones_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(Strings.tap_zones_title);

		final MaterialToolbar toolbar = getToolbar();
		toolbar.setNavigationIcon(org.zenvovel.reader.R$drawable.ic_reader_toc_close);
		toolbar.setNavigationIconTint(MdThemeUtils.resolveColorAttr(this, AttrIds.navigationIconColor));
		toolbar.setNavigationContentDescription(commonres.Descriptions.navigationClose);
		// Closing reports RESULT_OK and finishes; the view has already saved every edit, so
		// nothing is written here.
		toolbar.setNavigationOnClickListener(this::onCloseClicked);
	}

	private void onCloseClicked(View view) {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(Menus.tap_zones, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final TapZonesView zonesView = ViewFinder.findView(this, Ids.tap_zones_view);
		final int id = item.getItemId();
		if (id == Ids.menu_grid) {
			zonesView.setGridEnabled(!zonesView.isGridEnabled());
		} else if (id == Ids.menu_add_zone) {
			// Switching add mode only changes which of Add and Cancel is visible, so the menu is
			// rebuilt through onPrepareOptionsMenu.
			zonesView.addMode = true;
			invalidateOptionsMenu();
		} else if (id == Ids.menu_cancel_add_zone) {
			zonesView.addMode = false;
			invalidateOptionsMenu();
		} else if (id == Ids.menu_reset) {
			zonesView.resetToDefaults();
		} else if (id == Ids.menu_done) {
			// Done goes through the back dispatcher, so it behaves like the system back action
			// instead of calling finish directly.
			getOnBackPressedDispatcher().onBackPressed();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final TapZonesView view = ViewFinder.findView(this, Ids.tap_zones_view);
		menu.findItem(Ids.menu_add_zone).setVisible(!view.addMode);
		menu.findItem(Ids.menu_cancel_add_zone).setVisible(view.addMode);

		final MenuItem reset = menu.findItem(Ids.menu_reset);
		final boolean isModified = view.isModified();
		reset.setEnabled(isModified);
		// mutate() keeps the alpha change on this icon instance; a disabled Reset uses 255 * 35 /
		// 100 = 89 in integer math, about 35% opacity.
		reset.getIcon().mutate().setAlpha(isModified ? 255 : 255 * 35 / 100);

		return true;
	}
}
