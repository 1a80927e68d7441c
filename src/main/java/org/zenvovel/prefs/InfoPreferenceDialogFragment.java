/*
 * Fills an InfoPreference dialog with localized HTML text read from the preference's dataLocation,
 * with clickable links and padding in scaled pixels. The dialog stores no value, so closing it
 * does nothing.
 */
package org.zenvovel.prefs;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import org.zenvovel.common.LocalizedAssets;
import org.zenvovel.common.UrlHelper;

public class InfoPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    public static InfoPreferenceDialogFragment newInstance(String key) {
        final InfoPreferenceDialogFragment fragment = new InfoPreferenceDialogFragment();
        final Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        // The cast assumes the dialog layout's root view is a TextView.
        final TextView dialogView = (TextView)view;
        // 24sp is converted to pixels with the display metrics, so the padding follows the font
        // scale. For example, at density 2 and font scale 1 it becomes 48px.
        int dialogVerticalPadding = (int)TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 24, view.getContext().getResources().getDisplayMetrics()
        );
        int dialogHorizontalPadding = (int)TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 24, view.getContext().getResources().getDisplayMetrics()
        );
        // Bottom padding keeps its existing value.
        dialogView.setPadding(
            dialogHorizontalPadding,
            dialogVerticalPadding,
            dialogHorizontalPadding,
            dialogView.getPaddingBottom()
        );

        final InfoPreference preference = (InfoPreference)getPreference();
        dialogView.setText(UrlHelper.withClickableLinks(Html.fromHtml(
            LocalizedAssets.readLocalizedText(getContext(), preference.dataLocation))
        ));
        // LinkMovementMethod lets taps on the link spans open them.
        dialogView.setMovementMethod(new LinkMovementMethod());
        dialogView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }
}
