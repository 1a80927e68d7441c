/*
 * Dialog fragment that fills its TextView with the localized asset text named by an
 * InfoPreference. The text is parsed as HTML with tappable links, and nothing is saved on close.
 */
package org.zenvovel.prefs;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import org.zenvovel.common.LocalizedAssets;
import org.zenvovel.common.UrlHelper;

public class InfoPreferenceFragment extends PreferenceDialogFragmentCompat {
	public static InfoPreferenceFragment newInstance(String key) {
		final InfoPreferenceFragment fragment = new InfoPreferenceFragment();
		final Bundle args = new Bundle(1);
		args.putString("key", key);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onBindDialogView(View view) {
		// The dialog view is cast straight to TextView; any other root view throws here.
		final TextView textView = (TextView) view;
		final DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
		// Both paddings are 24sp in pixels: at a scaled density of 2 they become 48px, while the
		// bottom padding keeps its current value.
		final int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, metrics);
		final int paddingSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, metrics);
		textView.setPadding(paddingSide, paddingTop, paddingSide, textView.getPaddingBottom());
		final InfoPreference preference = (InfoPreference) getPreference();
		textView.setText(UrlHelper.withClickableLinks(Html.fromHtml(LocalizedAssets.readLocalizedText(getContext(), preference.dataLocation))));
		// Without LinkMovementMethod the link spans would not respond to taps.
		textView.setMovementMethod(new LinkMovementMethod());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
	}

	/**
	 * Nothing to save, because the dialog only shows text.
	 */
	@Override
	public void onDialogClosed(boolean positiveResult) {
	}
}
