/*
 * Runs a panel with six pages held in one layout, and shows a page by making only its scroll view
 * visible and then refitting the panel. The views are inflated from a stub when the panel is first
 * opened. The public entry points openAbout, showWhatsNewFromMenu, consumeReopenRequest and the
 * static showWhatsNewFor each inflate before they touch views. handleBack and hidePanel first
 * check that the panel exists. Each controller registers itself per activity in a static weak map,
 * which lets showWhatsNewFor find it. Theme and language changes set an intent extra and recreate
 * the activity, and consumeReopenRequest then reopens the interface page.
 */
package app.update;

import preferences.LanguageSetting;

import common.BuildInfo;
import common.DeviceUtils;
import common.NightMode;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import language.Language;

import settings.AppSettings;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.zenvovel.material.SheetLayouts;
import org.zenvovel.material.StringRes;
import org.zenvovel.material.ThemeAttrs;
import org.zenvovel.material.ViewTintHelper;

/**
 * Owns the About panel: its pages (about, interface, privacy, licences, more info,
 * what's new), their navigation, the what's-new promo card and the language and
 * theme-mode dialogs.
 */
public final class AboutController {

    /** Renders the what's-new promo card into the controller-owned holder view. */
    public interface PromoBinder {

        /**
         * updatePromo calls this each time a what's-new page is shown, passing the holder views
         * found during inflation. While no binder is registered, the holder is hidden instead.
         */
        void bindPromo(Activity activity, View promoView, TextView title, TextView text,
                Button button);
    }

    /**
     * There is one value per page. The value picks which scroll view showSection makes visible,
     * which one updateSheet fits, and where handleBack goes next.
     */
    private enum Section {

        ABOUT, WHATS_NEW, PRIVACY, INTERFACE, MORE_INFO, LICENCES
    }

    /**
     * Guards every read and write of instances, because controllers can register and be looked up
     * from different places.
     */
    private static final Object lock = new Object();
    /**
     * Maps an activity to its controller. WeakHashMap keys and WeakReference values mean the map
     * keeps neither alive: the controller holds the activity strongly, so a strong value would pin
     * its own key. A second controller built for the same activity replaces the first.
     */
    private static final Map<Activity, WeakReference<AboutController>> instances =
            new WeakHashMap<>();
    /**
     * Shared by all controllers. It is volatile so that a binder set on one thread is seen by
     * updatePromo on another.
     */
    private static volatile PromoBinder binder;

    /**
     * These three arrays are parallel and aligned by index: the mode at index i has its label and
     * its summary at index i of the other two arrays.
     */
    private static final AppSettings.ThemeMode[] themeModes = {
            AppSettings.ThemeMode.system, AppSettings.ThemeMode.ask, AppSettings.ThemeMode.locked,
    };
    private static final int[] themeModeLabels = {
            StringRes.theme_mode_system, StringRes.theme_mode_ask, StringRes.theme_mode_locked,
    };
    private static final int[] themeModeSummaries = {
            StringRes.theme_mode_system_summary, StringRes.theme_mode_ask_summary,
            StringRes.theme_mode_locked_summary,
    };

    private final Activity activity;
    private final AboutInfo infoProvider;
    private final BooleanSupplier compactSupplier;
    private final Consumer<Boolean> onModeChanged;
    private final Consumer<String> linkHandler;
    private final View anchorView;
    private final Runnable onClose;
    /**
     * Tracks the visible page. It starts at ABOUT and is changed only by showSection.
     */
    private Section section = Section.ABOUT;

    private View panel;
    private TextView titleView;
    private NestedScrollView aboutScroll;
    private NestedScrollView whatsNewScroll;
    private View promoView;
    private TextView promoTitle;
    private TextView promoText;
    private Button promoButton;
    private TextView whatsNewText;
    private NestedScrollView privacyScroll;
    private NestedScrollView interfaceScroll;
    private NestedScrollView moreInfoScroll;
    private NestedScrollView licencesScroll;
    private SwitchMaterial analyticsSwitch;
    private SwitchMaterial crashSwitch;
    private TextView languageLabel;
    private SwitchMaterial compactSwitch;
    private SwitchMaterial nightSwitch;
    private TextView themeModeLabel;
    private SwitchMaterial dynamicColorSwitch;
    private TextView dynamicColorLabel;
    /**
     * The dynamic-colour row. A tap on it toggles the switch, and it carries the spoken
     * description built in updateDynamicColorLabel.
     */
    private View themeRow;
    // Set while switches are synced from settings, so their listeners ignore the change.
    private boolean suppressPrivacyToggle;
    /**
     * Like the privacy flag, these flags are raised only around programmatic setChecked calls.
     * Without them, syncing a switch from a setting would write the same value back or trigger a
     * recreate.
     */
    private boolean suppressCrashToggle;
    private boolean suppressReopen;
    private boolean suppressDynamicColor;
    private boolean updatingNight;
    /**
     * True while the page was opened through showWhatsNewFor. Back and hide then close the whole
     * panel and restore the hidden text, instead of going to About.
     */
    private boolean whatsNewPending;
    /**
     * Set to null once used: the what's-new text is read on the first inflate and the licences
     * text on the first visit to that page.
     */
    private Supplier<CharSequence> whatsNewTextSupplier;
    private Supplier<CharSequence> licencesTextSupplier;

    /** Texts and privacy settings supplied by the host. */
    public interface AboutInfo {

        CharSequence getContactText();

        CharSequence getLinksText();

        CharSequence getAnalyticsText();

        void setAnalytics(boolean enabled);

        CharSequence getDataText();

        CharSequence getIntroText();

        CharSequence getCrashText();

        boolean isCrashEnabled();

        void setCrashEnabled(boolean enabled);

        boolean isAnalyticsEnabled();
    }

    /**
     * @param whatsNewTextSupplier supplies the what's-new text, read once on first inflate;
     * @param licencesTextSupplier supplies the licences text, read once on first display;
     * @param compactSupplier reads the host's current compact-list setting;
     * @param onModeChanged applies a new compact-list choice;
     * @param linkHandler opens a link clicked in the panel's text;
     * @param anchorView the view the panel is laid out beside; null if there is none.
     */
    public AboutController(Activity activity, Runnable onClose,
            Supplier<CharSequence> whatsNewTextSupplier,
            Supplier<CharSequence> licencesTextSupplier, AboutInfo infoProvider,
            BooleanSupplier compactSupplier, Consumer<Boolean> onModeChanged,
            Consumer<String> linkHandler, View anchorView) {
        // Only references are stored here. No views exist until inflateViews runs on the first
        // open.
        this.activity = activity;
        this.whatsNewTextSupplier = whatsNewTextSupplier;
        this.licencesTextSupplier = licencesTextSupplier;
        this.infoProvider = infoProvider;
        this.compactSupplier = compactSupplier;
        this.onModeChanged = onModeChanged;
        this.linkHandler = linkHandler;
        this.anchorView = anchorView;
        this.onClose = onClose;
        // The same lock covers the lookup in showWhatsNewFor, so a lookup never sees a
        // half-updated map.
        synchronized (lock) {
            instances.put(activity, new WeakReference<>(this));
        }
    }

    /** Registers the host's promo renderer; see {@link PromoBinder}. */
    public static void setPromoBinder(PromoBinder promoBinder) {
        // Takes effect the next time a what's-new page is shown. Passing null makes later calls
        // hide the promo holder.
        binder = promoBinder;
    }

    private void inflateViews() {
        // Guards against a second inflate. Inflating a stub replaces it in the hierarchy, so it
        // can be inflated only once.
        if (panel != null) {
            return;
        }
        panel = ((ViewStub) activity.findViewById(ViewIds.about_stub)).inflate();
        aboutScroll = (NestedScrollView) activity.findViewById(ViewIds.about_scroll);
        whatsNewScroll = (NestedScrollView) activity.findViewById(ViewIds.whats_new_scroll);
        promoView = activity.findViewById(ViewIds.promo);
        promoTitle = (TextView) activity.findViewById(ViewIds.promo_title);
        promoText = (TextView) activity.findViewById(ViewIds.promo_text);
        promoButton = (Button) activity.findViewById(ViewIds.promo_button);
        privacyScroll = (NestedScrollView) activity.findViewById(ViewIds.privacy_scroll);
        interfaceScroll = (NestedScrollView) activity.findViewById(ViewIds.interface_scroll);
        moreInfoScroll = (NestedScrollView) activity.findViewById(ViewIds.more_info_scroll);
        licencesScroll = (NestedScrollView) activity.findViewById(ViewIds.licences_scroll);
        analyticsSwitch = (SwitchMaterial) activity.findViewById(ViewIds.analytics_switch);
        crashSwitch = (SwitchMaterial) activity.findViewById(ViewIds.crash_switch);
        languageLabel = (TextView) activity.findViewById(ViewIds.language_value);
        compactSwitch = (SwitchMaterial) activity.findViewById(ViewIds.compact_switch);
        nightSwitch = (SwitchMaterial) activity.findViewById(ViewIds.night_switch);
        themeModeLabel = (TextView) activity.findViewById(ViewIds.theme_mode_value);
        themeRow = activity.findViewById(ViewIds.dynamic_color_row);
        dynamicColorSwitch = (SwitchMaterial) activity.findViewById(ViewIds.dynamic_color_switch);
        dynamicColorLabel = (TextView) activity.findViewById(ViewIds.dynamic_color_value);

        // Refit the panel whenever the what's-new content, the anchor or the window changes size.
        promoView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // The promo holder changes only in height here, for example when the binder fills it,
            // so only a height change triggers a refit.
            if (section == Section.WHATS_NEW && b - t != ob - ot) {
                updateSheet();
            }
        });
        // The scroll content can change in width or height, for example when text wraps
        // differently, so both dimensions are compared.
        whatsNewScroll.getChildAt(0).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or2, ob) -> {
            if (section == Section.WHATS_NEW && (r - l != or2 - ol || b - t != ob - ot)) {
                updateSheet();
            }
        });
        if (anchorView != null) {
            anchorView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // Refits only when the anchor's top edge moves while the panel is on screen. A
                // pure height change of the anchor is ignored.
                if (t != ot && panel.isShown()) {
                    updateSheet();
                }
            });
        }
        panel.getRootView().addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Catches window size changes, such as rotation or split screen, while the panel is
            // visible.
            if (panel.getVisibility() == View.VISIBLE && (r - l != or - ol || b - t != ob - ot)) {
                updateSheet();
            }
        });

        titleView = (TextView) activity.findViewById(ViewIds.panel_title);

        // Invert the logo colours when the theme asks for it.
        TypedValue themedTitle = new TypedValue();
        // The attribute is treated as a boolean: the filter is applied only when the theme defines
        // it and its value is non-zero.
        if (activity.getTheme().resolveAttribute(ThemeAttrs.invertLogo, themedTitle, true)
                && themedTitle.data != 0) {
            // In this 4×5 colour matrix each colour channel becomes 255 minus its value, and alpha
            // is kept. A red value of 200 becomes 55, and white becomes black.
            android.graphics.ColorMatrix invert = new android.graphics.ColorMatrix(new float[] {
                    -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
            ((android.widget.ImageView) activity.findViewById(ViewIds.logo))
                    .setColorFilter(new android.graphics.ColorMatrixColorFilter(invert));
        }
        ((TextView) activity.findViewById(ViewIds.version)).setText(BuildInfo.versionText(activity));
        whatsNewText = (TextView) activity.findViewById(ViewIds.whats_new_text);
        // The supplier is read only here, and it is cleared right after so the text it holds can
        // be freed.
        whatsNewText.setText(linkifyText(whatsNewTextSupplier.get()));
        whatsNewTextSupplier = null;
        // Needed so the link spans in the text take taps at all. Without a movement method, clicks
        // on a TextView do not reach span onClick.
        whatsNewText.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

        ((TextView) activity.findViewById(ViewIds.contact_text)).setText(infoProvider.getContactText());
        TextView moreInfoLinks = (TextView) activity.findViewById(ViewIds.links_text);
        moreInfoLinks.setText(linkifyText(infoProvider.getLinksText()));
        moreInfoLinks.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        analyticsSwitch.setText(infoProvider.getAnalyticsText());
        // When the user flips the switch, the new state is written straight to the host. Syncs
        // done in showPrivacy are skipped by the flag.
        analyticsSwitch.setOnCheckedChangeListener((b, on) -> {
            if (!suppressPrivacyToggle) {
                infoProvider.setAnalytics(on);
            }
        });
        ((TextView) activity.findViewById(ViewIds.data_text)).setText(infoProvider.getDataText());
        ((TextView) activity.findViewById(ViewIds.intro_text)).setText(infoProvider.getIntroText());
        crashSwitch.setText(infoProvider.getCrashText());
        crashSwitch.setOnCheckedChangeListener((b, on) -> {
            if (!suppressCrashToggle) {
                infoProvider.setCrashEnabled(on);
            }
        });
        ((TextView) activity.findViewById(ViewIds.build)).setText("f6193c4ebb561ac7fd429b7937b4b0f5a15b8ba0".substring(0, Math.min(14, 40)) + " (07 Dec 2026)");
        ((TextView) activity.findViewById(ViewIds.device_id)).setText(org.zenvovel.util.PackageInfoUtil.deviceId(activity));
        ((TextView) activity.findViewById(ViewIds.eink_vendor)).setText(org.zenvovel.eink.EinkDevice.vendorName(activity));

        activity.findViewById(ViewIds.email_item).setOnClickListener(this::onEmailClick);
        activity.findViewById(ViewIds.support_item).setOnClickListener(this::onSupportClick);
        activity.findViewById(ViewIds.licences_item).setOnClickListener(this::onLicencesClick);
        activity.findViewById(ViewIds.privacy_item).setOnClickListener(this::onPrivacyClick);
        activity.findViewById(ViewIds.back_button).setOnClickListener(this::onBackClick);
        activity.findViewById(ViewIds.whats_new_item).setOnClickListener(this::onWhatsNewClick);
        activity.findViewById(ViewIds.contact_item).setOnClickListener(this::onContactClick);
        activity.findViewById(ViewIds.interface_item).setOnClickListener(this::onInterfaceClick);
        activity.findViewById(ViewIds.more_info_item).setOnClickListener(this::onMoreInfoClick);
        // This row opens the language dialog.
        activity.findViewById(ViewIds.language_item).setOnClickListener(this::onThemeClick);
        compactSwitch.setOnCheckedChangeListener(this::onCompactChanged);
        nightSwitch.setOnCheckedChangeListener(this::onNightChanged);
        themeRow.setOnClickListener(this::onDynamicColorRowClick);
        activity.findViewById(ViewIds.theme_mode_item).setOnClickListener(this::onModeClick);
        // Listeners are attached after the texts are set. The privacy switches are first given
        // their state in showPrivacy and the others in syncFromSettings, both under suppression
        // flags.
        dynamicColorSwitch.setOnCheckedChangeListener(this::onDynamicColorChanged);

    }

    private void onBackClick(View v) {
        handleBack();
    }

    private void onWhatsNewClick(View v) {
        showWhatsNewFromMenu();
    }

    private void onContactClick(View v) {
        // Goes through FeedbackDialogs.showFeedbackOptions rather than linkHandler.
        FeedbackDialogs.showFeedbackOptions(activity);
    }

    private void onInterfaceClick(View v) {
        showInterface();
    }

    private void onMoreInfoClick(View v) {
        showMoreInfo();
    }

    private void onThemeClick(View v) {
        showLanguageDialog();
    }

    private void onCompactChanged(CompoundButton b, boolean on) {
        // The extra is written before the host callback, so that if the host recreates the
        // activity, consumeReopenRequest returns to the interface page.
        if (!suppressReopen) {
            activity.getIntent().putExtra("org.zenvovel.md.extra.REOPEN_INTERFACE", true);
            onModeChanged.accept(on);
        }
    }

    private void onNightChanged(CompoundButton b, boolean on) {
        // The second test means a switch that already matches the live night state neither writes
        // the setting nor recreates, even if the flag is down.
        if (!updatingNight && on != NightMode.isEnabled()) {
            AppSettings.get(activity).darkTheme.setValue(on);
            // Reopen the interface page after the recreate.
            activity.getIntent().putExtra("org.zenvovel.md.extra.REOPEN_INTERFACE", true);
            // recreate rebuilds the activity with the new theme, so this controller and its views
            // are discarded.
            activity.recreate();
        }
    }

    private void onDynamicColorRowClick(View v) {
        // Changing the switch fires onDynamicColorChanged, which both updates the label and saves
        // the setting.
        dynamicColorSwitch.setChecked(!dynamicColorSwitch.isChecked());
    }

    private void onModeClick(View v) {
        showThemeModeDialog();
    }

    private void onDynamicColorChanged(CompoundButton b, boolean on) {
        // The label is updated even during a suppressed sync. Only the write to settings is
        // skipped.
        updateDynamicColorLabel(on);
        if (!suppressDynamicColor) {
            AppSettings.get(activity).dynamicColors.setValue(on);
        }
    }

    private void onEmailClick(View v) {
        linkHandler.accept(activity.getString(StringIds.email_link));
    }

    private void onSupportClick(View v) {
        linkHandler.accept(activity.getString(StringIds.support_link));
    }

    private void onLicencesClick(View v) {
        showLicences();
    }

    private void onPrivacyClick(View v) {
        showPrivacy();
    }

    private void updateDynamicColorLabel(boolean enabled) {
        dynamicColorLabel.setText(enabled ? StringRes.dynamic_color_on : StringRes.dynamic_color_off);
        // The row's spoken description is the dynamic-colour title, a period and a space, then
        // whatever on/off text the label now shows.
        themeRow.setContentDescription(activity.getString(StringRes.dynamic_color) + ". "
                + dynamicColorLabel.getText());
    }

    private void syncFromSettings() {
        // Night mode is read live from NightMode, not from the stored darkTheme value. The flag
        // stops onNightChanged from recreating during this sync.
        updatingNight = true;
        nightSwitch.setChecked(NightMode.isEnabled());
        updatingNight = false;
        String current = Language.setting(activity).getValue();
        // The label is cleared first, so it stays blank when the stored code matches no available
        // language.
        languageLabel.setText("");
        for (Language language : Language.available(activity)) {
            if (language.code.equals(current)) {
                languageLabel.setText(language.name);
                break;
            }
        }
        suppressReopen = true;
        compactSwitch.setChecked(compactSupplier.getAsBoolean());
        suppressReopen = false;
        updateThemeModeLabel();
        suppressDynamicColor = true;
        dynamicColorSwitch.setChecked(AppSettings.get(activity).dynamicColors.getValue());
        // Called directly because setChecked with an unchanged value fires no listener, which
        // would leave the label stale.
        updateDynamicColorLabel(dynamicColorSwitch.isChecked());
        suppressDynamicColor = false;
    }

    private void updateThemeModeLabel() {
        AppSettings.ThemeMode mode = AppSettings.get(activity).getThemeMode();
        // If the current mode is not one of the three listed, the label keeps its previous text.
        for (int i = 0; i < themeModes.length; i++) {
            if (themeModes[i] == mode) {
                themeModeLabel.setText(themeModeLabels[i]);
                break;
            }
        }
    }

    /** Fits the panel to the visible page and the anchor view. */
    private void updateSheet() {
        // Fits to the current page's scroll view. It depends on section being set before it is
        // called.
        SheetLayouts.fit(panel, activeScroll(), anchorView);
    }

    private NestedScrollView activeScroll() {
        // ABOUT and any other value fall back to the About scroll view.
        switch (section) {
            case WHATS_NEW: return whatsNewScroll;
            case PRIVACY: return privacyScroll;
            case INTERFACE: return interfaceScroll;
            case MORE_INFO: return moreInfoScroll;
            case LICENCES: return licencesScroll;
            default: return aboutScroll;
        }
    }

    /** Sets the title, shows only the chosen page and scrolls it to the top. */
    private void showSection(Section target, int titleRes, NestedScrollView scroll) {
        // Only state and visibility change here. Callers decide whether to refit or reveal.
        section = target;
        titleView.setText(titleRes);
        aboutScroll.setVisibility(View.GONE);
        whatsNewScroll.setVisibility(View.GONE);
        privacyScroll.setVisibility(View.GONE);
        interfaceScroll.setVisibility(View.GONE);
        moreInfoScroll.setVisibility(View.GONE);
        licencesScroll.setVisibility(View.GONE);
        // All six pages are hidden first, then the target is shown, which leaves exactly one page
        // visible.
        scroll.setVisibility(View.VISIBLE);
        // Each page opens at its top, not where it was last scrolled.
        scroll.scrollTo(0, 0);
    }

    private void showAbout() {
        showSection(Section.ABOUT, StringIds.about_title, aboutScroll);
        // The panel is refitted only when it is on screen. hidePanel and hideWhatsNew set it to
        // GONE first, so this resets the page without a layout pass.
        if (panel.getVisibility() == View.VISIBLE) {
            updateSheet();
        }
    }

    public void openAbout() {
        // Also resets the page to About, even if another page was open before.
        inflateViews();
        showAbout();
        revealPanel();
    }

    private void showInterface() {
        inflateViews();
        // Inflation must come first, since syncing touches switches that exist only after
        // inflateViews.
        syncFromSettings();
        showSection(Section.INTERFACE, StringRes.interface_title, interfaceScroll);
        revealPanel();
    }

    private void showLanguageDialog() {
        List<Language> languages = Language.available(activity);
        CharSequence[] names = new CharSequence[languages.size()];
        LanguageSetting setting = Language.setting(activity);
        String current = setting.getValue();
        // Stays 0 when no language code matches, so the first entry is pre-selected. With codes
        // [a, b, c] and current b, checked becomes 1.
        int checked = 0;
        for (int i = 0; i < languages.size(); ++i) {
            Language language = languages.get(i);
            names[i] = language.name;
            if (language.code.equals(current)) {
                checked = i;
            }
        }
        // A single-choice list with no OK button: a tap applies the choice at once.
        final androidx.appcompat.app.AlertDialog dialog =
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setTitle(StringRes.language_title)
                        .setSingleChoiceItems(names, checked, (d, which) -> {
                            String code = languages.get(which).code;
                            d.dismiss();
                            // Choosing the language already set only closes the dialog, with no
                            // write and no recreate.
                            if (!code.equals(setting.getValue())) {
                                setting.setValue(code);
                                activity.getIntent().putExtra("org.zenvovel.md.extra.REOPEN_INTERFACE", true);
                                activity.recreate();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
        // Styling is applied to the decor view before show. The button styling must wait for
        // onShow.
        DeviceUtils.styleDialog(dialog.getWindow().getDecorView());
        ViewTintHelper.enableAlphaTracking(dialog.getWindow().getDecorView());
        dialog.setOnShowListener(di -> styleDialogButton(dialog));
        dialog.show();
    }

    private void showLicences() {
        // The text is loaded and made clickable only on the first visit. Later visits just show
        // the page.
        if (licencesTextSupplier != null) {
            TextView text = (TextView) activity.findViewById(ViewIds.licences_text);
            text.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            text.setText(linkifyText(licencesTextSupplier.get()));
            licencesTextSupplier = null;
        }
        // Reached only from a click listener set during inflation, so the views exist here.
        showSection(Section.LICENCES, StringIds.licences_title, licencesScroll);
        revealPanel();
    }

    private void showMoreInfo() {
        // Also the back target from the privacy and licences pages.
        showSection(Section.MORE_INFO, StringIds.more_info_title, moreInfoScroll);
        revealPanel();
    }

    private void showThemeModeDialog() {
        AppSettings settings = AppSettings.get(activity);
        AppSettings.ThemeMode current = settings.getThemeMode();
        CharSequence[] options = new CharSequence[themeModes.length];
        int checked = 0;
        for (int i = 0; i < options.length; i++) {
            String title = activity.getString(themeModeLabels[i]);
            // Each option is two lines: the mode title, a newline, then its summary.
            android.text.SpannableString option = new android.text.SpannableString(
                    title + "\n" + activity.getString(themeModeSummaries[i]));
            // The span starts just after the newline and runs to the end, so only the summary
            // shrinks to 85%. With a 6-character title the span covers index 7 to the end.
            option.setSpan(new android.text.style.RelativeSizeSpan(0.85f),
                    title.length() + 1, option.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            options[i] = option;
            if (themeModes[i] == current) {
                checked = i;
            }
        }

        final androidx.appcompat.app.AlertDialog dialog =
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setTitle(StringRes.theme_mode_title)
                        .setSingleChoiceItems(options, checked, (d, which) -> {
                            d.dismiss();
                            // Applied at once, with no recreate. The label is refreshed so the
                            // interface page shows the new mode.
                            settings.setThemeMode(activity, themeModes[which]);
                            updateThemeModeLabel();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
        DeviceUtils.styleDialog(dialog.getWindow().getDecorView());
        ViewTintHelper.enableAlphaTracking(dialog.getWindow().getDecorView());
        // Deferred to onShow because AlertDialog creates its buttons only when shown, and
        // getButton returns null before that.
        dialog.setOnShowListener(di -> styleDialogButton(dialog));
        dialog.show();
    }

    /** Keeps the cancel button's text as written and gives it an end margin. */
    private void styleDialogButton(androidx.appcompat.app.AlertDialog dialog) {
        Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setAllCaps(false);
        button.setLetterSpacing(0f);
        ViewGroup.LayoutParams params = button.getLayoutParams();
        // Only margin-capable layout params get the margin. Other kinds are left as they are.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMarginEnd((int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                            activity.getResources().getDisplayMetrics()));
            button.setLayoutParams(params);
        }
    }

    /** Brings the panel to the front, shows it and fits it. */
    private void revealPanel() {
        // Moves the panel above its siblings in the same parent, so it draws over them when shown.
        panel.bringToFront();
        panel.setVisibility(View.VISIBLE);
        // Fitted after it becomes visible, with the page showShow chose already set.
        updateSheet();
    }

    private void showPrivacy() {
        // The switches are set from the host each time the page opens, with the flags up so the
        // host setters are not called back.
        suppressPrivacyToggle = true;
        analyticsSwitch.setChecked(infoProvider.isAnalyticsEnabled());
        suppressPrivacyToggle = false;
        suppressCrashToggle = true;
        crashSwitch.setChecked(infoProvider.isCrashEnabled());
        suppressCrashToggle = false;

        // Reached only from a click listener set during inflation.
        showSection(Section.PRIVACY, StringIds.privacy_title, privacyScroll);
        revealPanel();
    }

    /** Shows the what's-new page with its text hidden; closing it restores the text. */
    private void showWhatsNew() {
        inflateViews();
        // Lets handleBack and hidePanel know this page was opened by showWhatsNewFor.
        whatsNewPending = true;
        // Only the promo card shows. hideWhatsNew makes the text visible again.
        whatsNewText.setVisibility(View.GONE);
        updatePromo();
        showSection(Section.WHATS_NEW, StringIds.whats_new_title, whatsNewScroll);
        revealPanel();
    }

    /** Shows the what's-new page with its text, as opened from the menu. */
    public void showWhatsNewFromMenu() {
        inflateViews();
        // Clears any earlier pending state, so back from this page returns to About.
        whatsNewPending = false;
        whatsNewText.setVisibility(View.VISIBLE);
        updatePromo();
        showSection(Section.WHATS_NEW, StringIds.whats_new_menu_title, whatsNewScroll);
        revealPanel();
    }

    private void updatePromo() {
        // Reading the volatile once means a concurrent setPromoBinder cannot turn it null between
        // the check and the call.
        PromoBinder b = binder;
        if (b == null) {
            promoView.setVisibility(View.GONE);
            return;
        }
        b.bindPromo(activity, promoView, promoTitle, promoText, promoButton);
    }

    /**
     * Goes back one panel level; from the About page it closes the panel and runs the
     * close callback. False when the panel is not showing.
     */
    public boolean handleBack() {
        // With the panel never inflated or hidden, nothing is consumed and the caller handles back
        // itself.
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            switch (section) {
                case WHATS_NEW:
                    // Opened by showWhatsNewFor: back closes the panel. Opened from the menu: back
                    // returns to About.
                    if (whatsNewPending) {
                        hideWhatsNew();
                    } else {
                        showAbout();
                    }
                    break;
                case PRIVACY:
                    // Privacy and licences are entered from the more-info page, so back returns
                    // there.
                    showMoreInfo();
                    break;
                case INTERFACE:
                case MORE_INFO:
                    showAbout();
                    break;
                case LICENCES:
                    showMoreInfo();
                    break;
                default:
                    // Reached from About. The panel is hidden before onClose runs.
                    hidePanel();
                    onClose.run();
                    break;
            }
            // Any visible panel consumes the back press, whatever page it shows.
            return true;
        }
        return false;
    }

    /**
     * Reopens the interface page if the activity was recreated from it, consuming the
     * request. False when there was no such request.
     */
    public boolean consumeReopenRequest() {
        android.content.Intent intent = activity.getIntent();
        if (!intent.getBooleanExtra("org.zenvovel.md.extra.REOPEN_INTERFACE", false)) {
            return false;
        }
        // The extra is removed so the same intent does not reopen the page again on a later call
        // or recreate.
        intent.removeExtra("org.zenvovel.md.extra.REOPEN_INTERFACE");
        // showInterface inflates first, so this works right after a recreate when no views exist
        // yet.
        showInterface();
        return true;
    }

    /** Closes the panel and resets it to the About page. False when it is not showing. */
    public boolean hidePanel() {
        if (panel == null || panel.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A pending what's-new page also gets its text restored. Otherwise the panel is hidden and
        // reset to About, so the next reveal starts there.
        if (whatsNewPending) {
            hideWhatsNew();
        } else {
            panel.setVisibility(View.GONE);
            showAbout();
        }
        return true;
    }

    private void hideWhatsNew() {
        whatsNewPending = false;
        // The panel is hidden before showAbout, so showAbout skips its refit.
        panel.setVisibility(View.GONE);
        // Undoes the hiding done in showWhatsNew, so a later menu or page visit shows the text.
        whatsNewText.setVisibility(View.VISIBLE);
        showAbout();
    }

    /** Routes clicks on the text's links to the link handler. */
    private CharSequence linkifyText(CharSequence html) {
        // Non-spanned input, such as a plain String or null, is returned unchanged and gets no
        // link routing.
        if (!(html instanceof android.text.Spanned)) {
            return html;
        }
        // Copies the spans into a mutable text, so they can be swapped without changing the
        // caller's object.
        android.text.SpannableString spannable = new android.text.SpannableString(html);
        int length = spannable.length();
        for (android.text.style.URLSpan span : spannable.getSpans(0, length,
                android.text.style.URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            String url = span.getURL();
            // Each URLSpan is replaced at the same start, end and flags. Links keep their position
            // and style, but taps go to linkHandler instead of the default URLSpan handling.
            spannable.removeSpan(span);
            spannable.setSpan(new android.text.style.URLSpan(url) {

                @Override
                public void onClick(View widget) {
                    // getURL returns the URL captured from the original span.
                    linkHandler.accept(getURL());
                }
            }, start, end, flags);
        }
        return spannable;
    }

    /**
     * Opens the what's-new page of the controller registered for the activity. False when
     * there is no such controller.
     */
    public static boolean showWhatsNewFor(Activity activity) {
        AboutController controller;
        // The map is read under the lock. showWhatsNew then runs outside it, so the lock is not
        // held during view work.
        synchronized (lock) {
            WeakReference<AboutController> ref = instances.get(activity);
            controller = ref != null ? ref.get() : null;
        }
        // Also false when the controller was garbage-collected and its weak reference is empty.
        if (controller == null) {
            return false;
        }
        controller.showWhatsNew();
        return true;
    }
}
