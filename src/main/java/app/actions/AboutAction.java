/*
 * Supplies the What's New and licences texts, each read from a localized asset and parsed from
 * HTML into styled text. As an action it only resets the owner's action menu.
 */
package app.actions;

import android.app.Activity;
import android.text.Html;

public class AboutAction extends Action {
    AboutAction(ReaderActivityBase readerActivityBase) {
        super(readerActivityBase);
    }

    public static CharSequence whatsNewText(Activity activity) {
        return Html.fromHtml(org.zenvovel.common.LocalizedAssets.readLocalizedText(activity, "data/whatsnew"));
    }

    public static CharSequence licencesText(Activity activity) {
        return Html.fromHtml(org.zenvovel.common.LocalizedAssets.readLocalizedText(activity, "data/licences"));
    }

    @Override
    protected void run(Object... args) {
        this.owner.resetActionMenu();
    }
}
