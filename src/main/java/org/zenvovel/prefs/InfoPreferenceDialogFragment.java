package org.zenvovel.prefs;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.preference.g_2;

import org.zenvovel.common.LocalizedAssets;
import org.zenvovel.common.UrlHelper;

public class InfoPreferenceDialogFragment extends g_2 {
    public static InfoPreferenceDialogFragment newInstance(String key) {
        final InfoPreferenceDialogFragment fragment = new InfoPreferenceDialogFragment();
        final Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.D1(args);
        return fragment;
    }

    @Override
    public void f2(View view) {
        final TextView dialogView = (TextView)view;
        // 24sp on the top and sides, so the padding grows with the user's font scale; the bottom
        // padding is kept.
        int dialogVerticalPadding = (int)TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 24, view.getContext().getResources().getDisplayMetrics()
        );
        int dialogHorizontalPadding = (int)TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 24, view.getContext().getResources().getDisplayMetrics()
        );
        dialogView.setPadding(
            dialogHorizontalPadding,
            dialogVerticalPadding,
            dialogHorizontalPadding,
            dialogView.getPaddingBottom()
        );

        final InfoPreference preference = (InfoPreference)d2();
        // Localized text from dataLocation, parsed as HTML, with links made clickable.
        // LinkMovementMethod is what makes taps on those links work.
        dialogView.setText(UrlHelper.withClickableLinks(Html.fromHtml(
            LocalizedAssets.readLocalizedText(u(), preference.dataLocation))
        ));
        dialogView.setMovementMethod(new LinkMovementMethod());
        dialogView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * Nothing to save; the dialog only shows text.
     */
    @Override
    public void h2(boolean positiveResult) {
    }
}
