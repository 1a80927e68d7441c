/*
 * Builds and runs an in-app About screen with six pages (the about menu grid, What's new, Privacy,
 * Interface, More info and Licences). The views are inflated lazily from a stub the first time a
 * page is opened, and only one page is visible at a time. Every page switch goes through showPage,
 * and each open path ends in revealPage, which fits the page to the screen. User choices are
 * forwarded to the AboutInfo callbacks, OrientationManager options and the supplied consumers. A
 * static weak map lets reopenWhatsNew find the live screen for an activity, and an intent extra
 * carries "reopen Interface" across an activity recreate.
 */
package app.update;

import settings.StringSetting;

import config.DefaultValues;
import display.MediaControls;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import locale.Language;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.zenvovel.eink.EInkVendors;
import org.zenvovel.md.MdDimens;
import org.zenvovel.md.MdLayoutUtils;
import org.zenvovel.md.MdStringIds;
import org.zenvovel.md.MdThemeAttrs;
import org.zenvovel.md.MdTintHelper;
import org.zenvovel.util.PackageInfoUtil;

import app.orientation.OrientationManager;

// The About screen, inflated from a view stub on first use. Its sections are
// about (the grid), What's new, Privacy, Interface, More info and Licences.
public final class AboutScreen {

    /**
     * Host-supplied texts and on/off states for the privacy page toggles. The setters are called
     * only from genuine user changes, never while the screen is seeding the switches.
     */
    public interface AboutInfo {
        CharSequence getTitle();
        CharSequence getSummary();
        CharSequence getFeedback();
        void setAnalytics(boolean on);

        CharSequence getLanguage();

        boolean isPrivacyOn();

        boolean isDarkModeOn();
        void setDarkMode(boolean on);

        CharSequence getLicenceText();

        CharSequence getPrivacyText();
    }

    // Optional hook that fills the header of the What's new page; without it the
    // header is hidden.
    public interface HeaderBinder {
        /**
         * Receives the header views of the What's new page to fill in; refreshLogo calls it each
         * time that page is shown.
         */
        void bindHeader(
                Activity activity,
                View logoView,
                TextView versionText,
                TextView subtitleText,
                Button actionButton
        );
    }

    /**
     * Guards activeScreens, which a WeakHashMap does not synchronise by itself.
     */
    private static final Object lock = new Object();
    /**
     * Set globally through setLogoBinder and shared by every instance; volatile so a binder set on
     * one thread is seen by refreshLogo on the UI thread.
     */
    private static volatile HeaderBinder controller;
    private final Activity activity;
    private final Runnable onClosed;
    private final BooleanSupplier isThemeSwitchEnabled;
    private final Consumer onThemeChanged;
    private final Consumer onLinkOpened;
    private final View rootView;
    /**
     * Read once in ensureInflated and then nulled, so the description text is built only on first
     * inflation.
     */
    private Supplier descriptionSupplier;
    /**
     * Read on the first showLicencesPage and then nulled; a non-null value means the licence text
     * has not been set yet.
     */
    private Supplier licencesSupplier;
    private final AboutInfo callbacks;

    // The live screens by activity, used by reopenWhatsNew.
    private static final Map activeScreens = new WeakHashMap();

    private TextView pageTitleText;
    /**
     * The four suppress flags are raised while code seeds a switch's checked state, so the
     * matching listener ignores that programmatic change and does not write it back or recreate.
     */
    private boolean suppressPrivacyToggle;
    private boolean suppressAnalyticsToggle;
    private boolean suppressThemeToggle;
    private boolean suppressAutoToggle;

    // The intent extra that reopens the interface page after a recreate, and the
    // section currently shown.
    private static final String EXTRA_REOPEN_INTERFACE = "org.zenvovel.md.extra.REOPEN_INTERFACE";
    /**
     * Selects which scroll page currentPage returns, which layoutPage fits and where goBack leads.
     */
    private enum Section { ABOUT, WHATS_NEW, PRIVACY, INTERFACE, MORE_INFO, LICENCES }
    private Section currentSection = Section.ABOUT;
    /**
     * True when What's new was opened through reopenWhatsNew (showWhatsNewPage). Back then closes
     * the whole screen through showDescription instead of returning to the about page.
     */
    private boolean whatsNewPending;

    // The screen and its section pages.
    private View aboutView;
    private NestedScrollView aboutPage;
    private NestedScrollView whatsNewPage;
    private View logoView;
    private TextView versionText;
    private TextView subtitleText;
    private Button actionButton;
    private TextView descriptionText;
    private NestedScrollView privacyPage;
    private NestedScrollView interfacePage;
    private NestedScrollView moreInfoPage;
    private NestedScrollView licencesPage;
    private GridLayout pageGrid;
    private SwitchMaterial privacyToggle;
    private SwitchMaterial analyticsToggle;
    private TextView themeNameText;
    private SwitchMaterial themeSwitch;
    private SwitchMaterial darkModeSwitch;
    private boolean suppressDarkModeToggle;
    private TextView modeText;

    // The theme-mode choices, in the order shown in the theme dialog.
    private static final OrientationManager.OrientationMode[] themeModes = {
            OrientationManager.OrientationMode.system,
            OrientationManager.OrientationMode.ask,
            OrientationManager.OrientationMode.locked,
    };

    /**
     * Indexed in step with themeModes: entry i is the title for themeModes[i], and
     * refreshThemeMode and showThemeDialog both rely on that alignment.
     */
    private static final int[] modeTitleIds = {
            MdStringIds.modeSystemTitle, MdStringIds.modeAskTitle, MdStringIds.modeLockedTitle,
    };

    /**
     * Summary strings, aligned with themeModes and modeTitleIds in the same way.
     */
    private static final int[] modeSummaryIds = {
            MdStringIds.modeSystemSummary, MdStringIds.modeAskSummary, MdStringIds.modeLockedSummary,
    };
    /**
     * Clicking this row flips autoSwitch. The row's content description is rebuilt by
     * updateAutoText.
     */
    private View headerToggleRow;
    private SwitchMaterial autoSwitch;
    private TextView statusText;

    /**
     * Stores the collaborators without inflating anything, and registers this screen as the
     * activity's live one.
     */
    public AboutScreen(
            Activity activity,
            Runnable onClosed,
            Supplier descriptionSupplier,
            Supplier licencesSupplier,
            AboutInfo callbacks,
            BooleanSupplier isThemeSwitchEnabled,
            Consumer onThemeChanged,
            Consumer onLinkOpened,
            View rootView
    ) {
        this.activity = activity;
        this.descriptionSupplier = descriptionSupplier;
        this.licencesSupplier = licencesSupplier;
        this.isThemeSwitchEnabled = isThemeSwitchEnabled;
        this.onThemeChanged = onThemeChanged;
        this.onLinkOpened = onLinkOpened;
        this.rootView = rootView;
        this.onClosed = onClosed;
        this.callbacks = callbacks;
        // A true extra means the activity was recreated from the Interface page. It is removed so
        // a later recreate does not reopen the page again, and the page is posted to the decor
        // view so it opens after the new window exists.
        if (activity.getIntent().getBooleanExtra(EXTRA_REOPEN_INTERFACE, false)) {
            activity.getIntent().removeExtra(EXTRA_REOPEN_INTERFACE);
            // Reopen the interface page once the recreated window is ready.
            activity.getWindow().getDecorView().post(() -> showInterfacePage());
        }
        // The value is a WeakReference because the screen holds the activity strongly, so a strong
        // value would keep the weak key alive. Registering again for the same activity replaces
        // the older screen.
        synchronized (lock) { activeScreens.put(activity, new WeakReference(this)); }
    }

    /**
     * Lets the anonymous URLSpan created in linkify reach the link consumer of the screen that
     * built it.
     */
    static Consumer getLinkOpener(AboutScreen aboutScreen) {
        return aboutScreen.onLinkOpened;
    }

    /**
     * Closes the screen. It hides the container, shows the description again and resets to the
     * about page. Since the container is hidden, showAboutPage skips its layout step.
     */
    private void showDescription() {
        whatsNewPending = false;
        aboutView.setVisibility(View.GONE);
        descriptionText.setVisibility(View.VISIBLE);
        showAboutPage();
    }

    /**
     * Runs from the dialogs' on-show listeners, because a button only exists once the dialog is
     * shown. It un-capitalises the Cancel button and gives it an end margin.
     */
    private void styleDialogButton(AlertDialog alertDialog) {
        // -2 is DialogInterface.BUTTON_NEGATIVE, the Cancel button added by both dialogs.
        Button button = alertDialog.getButton(-2);
        button.setAllCaps(false);
        button.setLetterSpacing(0.0f);
        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the margin is 16dp in pixels. At density 2.0
        // that is 32px.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(
                    (int) android.util.TypedValue.applyDimension(1, 16f, activity.getResources().getDisplayMetrics()));
            button.setLayoutParams(layoutParams);
        }
    }

    /**
     * Fits the container and the visible page to the root view. It is called on every page change
     * and after size changes of the header, the What's new content or the root.
     */
    private void layoutPage() {
        MdLayoutUtils.fitScrollViewToScreen(aboutView, currentPage(), rootView);
    }

    /**
     * Any section without its own case, which is only ABOUT, maps to aboutPage.
     */
    private NestedScrollView currentPage() {
        switch (currentSection) {
            case WHATS_NEW: return whatsNewPage;
            case PRIVACY: return privacyPage;
            case INTERFACE: return interfacePage;
            case MORE_INFO: return moreInfoPage;
            case LICENCES: return licencesPage;
            default: return aboutPage;
        }
    }

    // Inflates the screen on first use and binds its views.
    private void ensureInflated() {
        // Makes inflation idempotent. Every view field except aboutView is null until this has
        // run, so each public entry point calls it first.
        if (aboutView != null) return;
        // ViewStub.inflate works only once; the null check on aboutView above keeps it from being
        // called again.
        aboutView = (View) ((ViewStub) activity.findViewById(Ids.aboutStub)).inflate();
        aboutPage = (NestedScrollView) activity.findViewById(Ids.aboutPage);
        whatsNewPage = (NestedScrollView) activity.findViewById(Ids.whatsNewPage);
        logoView = activity.findViewById(Ids.logoView);
        versionText = (TextView) activity.findViewById(Ids.versionText);
        subtitleText = (TextView) activity.findViewById(Ids.subtitleText);
        actionButton = (Button) activity.findViewById(Ids.actionButton);
        privacyPage = (NestedScrollView) activity.findViewById(Ids.privacyPage);
        interfacePage = (NestedScrollView) activity.findViewById(Ids.interfacePage);
        moreInfoPage = (NestedScrollView) activity.findViewById(Ids.moreInfoPage);
        licencesPage = (NestedScrollView) activity.findViewById(Ids.licencesPage);
        pageGrid = (GridLayout) activity.findViewById(Ids.pageGrid);
        privacyToggle = (SwitchMaterial) activity.findViewById(Ids.privacyToggle);
        analyticsToggle = (SwitchMaterial) activity.findViewById(Ids.analyticsToggle);
        themeNameText = (TextView) activity.findViewById(Ids.themeNameText);
        themeSwitch = (SwitchMaterial) activity.findViewById(Ids.themeSwitch);
        darkModeSwitch = (SwitchMaterial) activity.findViewById(Ids.darkModeSwitch);
        modeText = (TextView) activity.findViewById(Ids.modeText);
        headerToggleRow = activity.findViewById(Ids.headerToggleRow);
        autoSwitch = (SwitchMaterial) activity.findViewById(Ids.autoSwitch);
        statusText = (TextView) activity.findViewById(Ids.statusText);
        // Refit the What's new page when its header changes height.
        logoView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onLogoLayout(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        // Refit the What's new page when its content changes size.
        whatsNewPage.getChildAt(0).addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onWhatsNewLayout(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        // Listens on the window root so rotations and resizes refit the container while it is
        // visible.
        aboutView.getRootView().addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onRootLayout(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        pageTitleText = (TextView) activity.findViewById(Ids.pageTitleText);
        android.util.TypedValue typedValue = new android.util.TypedValue();
        // The logo is inverted only when the theme attribute resolves and is non-zero. The matrix
        // maps each colour channel c to 255 − c (for example 200 becomes 55, and 0 becomes 255)
        // and keeps alpha unchanged.
        if (activity.getTheme().resolveAttribute(MdThemeAttrs.darkTheme, typedValue, true)
                && typedValue.data != 0) {
            // Invert the logo colors with a color matrix when the theme asks for it.
            android.graphics.ColorMatrix colorMatrix = new android.graphics.ColorMatrix(new float[] {
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0,
            });
            ((ImageView) activity.findViewById(Ids.logoImage))
                    .setColorFilter(new android.graphics.ColorMatrixColorFilter(colorMatrix));
        }
        ((TextView) activity.findViewById(Ids.appNameText)).setText(MdLayoutUtils.getAppName(activity));

        // Size the menu rows.
        int contentCardWidth = activity.getResources().getDimensionPixelSize(Dimens.contentCardWidth);
        // The same card width, minimum height and padding are reused by relayoutGrid, so these
        // rows and the grid stay the same size.
        int mdListItemMinHeight = activity.getResources().getDimensionPixelSize(MdDimens.listItemMinHeight);
        float rowPadding = activity.getResources().getDimension(Dimens.rowPadding);
        for (int rowId : new int[] {
                Ids.whatsNewRow, Ids.settingsRow, Ids.interfaceRow, Ids.moreInfoRow,
        }) {
            // Applies the sizes to each of the four menu rows in turn.
            MdLayoutUtils.sizeListItem(
                    activity.findViewById(rowId),
                    contentCardWidth,
                    mdListItemMinHeight,
                    rowPadding);
        }

        // The description comes from the supplier once and is linkified so its links go to
        // onLinkOpened.
        descriptionText = (TextView) activity.findViewById(Ids.descriptionText);
        descriptionText.setText(linkify((CharSequence) descriptionSupplier.get()));
        // Dropping the supplier lets it be collected; ensureInflated does not run this code a
        // second time.
        descriptionSupplier = null;
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) activity.findViewById(Ids.licenceText)).setText(callbacks.getLicenceText());

        TextView privacyText = (TextView) activity.findViewById(Ids.privacyText);
        privacyText.setText(linkify(callbacks.getPrivacyText()));
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        privacyToggle.setText(callbacks.getLanguage());

        // Listeners are attached after the texts are set. The initial checked states are seeded
        // later in showPrivacyPage, with the suppress flags raised.
        privacyToggle.setOnCheckedChangeListener((buttonView, isChecked) ->
                onPrivacyChanged(buttonView, isChecked));
        ((TextView) activity.findViewById(Ids.summaryText)).setText(callbacks.getSummary());
        ((TextView) activity.findViewById(Ids.titleText)).setText(callbacks.getTitle());
        analyticsToggle.setText(callbacks.getFeedback());

        analyticsToggle.setOnCheckedChangeListener((buttonView, isChecked) ->
                onAnalyticsChanged(buttonView, isChecked));
        ((TextView) activity.findViewById(Ids.buildInfo)).setText(
                "7686396ce80c2e2a7cc99b419001982bb1e54551".substring(0, Math.min(14, 40)) + " (24 Nov 2026)");
        ((TextView) activity.findViewById(Ids.deviceIdText)).setText(PackageInfoUtil.deviceId(activity));
        ((TextView) activity.findViewById(Ids.vendorText)).setText(EInkVendors.vendorName(activity));

        // The feedback and contact buttons pass a link string to onLinkOpened instead of opening
        // it here.
        activity.findViewById(Ids.feedbackButton).setOnClickListener(v -> onFeedbackClick(v));
        activity.findViewById(Ids.contactButton).setOnClickListener(v -> onContactClick(v));
        activity.findViewById(Ids.licencesButton).setOnClickListener(v -> onLicencesClick(v));
        activity.findViewById(Ids.privacyButton).setOnClickListener(v -> onPrivacyClick(v));
        // The back button goes through goBack, the same per-section navigation used by the public
        // method.
        activity.findViewById(Ids.backButton).setOnClickListener(v -> onBackClick(v));

        // The menu rows, in order: What's new, Settings, Interface, More info.
        // Language and theme live under Interface, privacy is a More info link.
        activity.findViewById(Ids.whatsNewRow).setOnClickListener(v -> onUpdateClick(v));
        activity.findViewById(Ids.settingsRow).setOnClickListener(v -> onOpenSettingsClick(v));
        activity.findViewById(Ids.interfaceRow).setOnClickListener(v -> onInterfaceClick(v));
        activity.findViewById(Ids.moreInfoRow).setOnClickListener(v -> onMoreInfoClick(v));
        activity.findViewById(Ids.languageRow).setOnClickListener(v -> onLanguageClick(v));
        // The theme and dark-mode listeners may trigger an activity recreate, so refreshToggles
        // seeds them with their suppress flags raised.
        themeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onThemeSwitchChanged(buttonView, isChecked));
        darkModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDarkModeChanged(buttonView, isChecked));
        // The row only flips the switch, so the persistence in onAutoChanged runs exactly once per
        // click.
        headerToggleRow.setOnClickListener(v -> onHeaderToggleClick(v));
        activity.findViewById(Ids.themeRow).setOnClickListener(v -> onThemeClick(v));
        // The header row toggles this switch; the switch saves the option.
        autoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoChanged(buttonView, isChecked));
    }

    /**
     * The width is ignored here; only a change in header height changes the space left for the
     * page. For example, a bottom-top of 180 against an old 120 triggers a refit.
     */
    private void onLogoLayout(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Refit only when the header height really changes.
        if (currentSection == Section.WHATS_NEW && (bottom - top) != (oldBottom - oldTop)) {
            layoutPage();
        }
    }

    /**
     * Any change in width or height of the page's content triggers a refit while What's new is
     * visible.
     */
    private void onWhatsNewLayout(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (currentSection == Section.WHATS_NEW && ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop))) {
            layoutPage();
        }
    }

    private void onUpdateClick(View view) { openWhatsNew(); }
    private void onOpenSettingsClick(View view) { FeedbackDialogs.showFeedbackOptions(activity); }
    private void onInterfaceClick(View view) { showInterfacePage(); }
    private void onMoreInfoClick(View view) { showMoreInfoPage(); }
    private void onLanguageClick(View view) { showLanguageDialog(); }
    /**
     * The extra is set before the consumer runs, so if the consumer recreates the activity, the
     * new screen reopens the Interface page.
     */
    private void onThemeSwitchChanged(CompoundButton compoundButton, boolean checked) {
        if (!suppressThemeToggle) {
            activity.getIntent().putExtra(EXTRA_REOPEN_INTERFACE, true);
            onThemeChanged.accept(Boolean.valueOf(checked));
        }
    }
    private void onDarkModeChanged(CompoundButton compoundButton, boolean checked) {
        // Compares against the current monochrome value, so a switch that already matches it does
        // not trigger a recreate.
        if (!suppressDarkModeToggle && checked != DefaultValues.isMonochrome()) {
            OrientationManager.getInstance(activity).monochromeOption.setEnabled(checked);
            activity.getIntent().putExtra(EXTRA_REOPEN_INTERFACE, true);
            // Recreate to apply the change; the extra reopens the interface page.
            activity.recreate();
        }
    }
    /**
     * Setting the switch runs onAutoChanged, which updates the text and saves the option.
     */
    private void onHeaderToggleClick(View view) {
        autoSwitch.setChecked(!autoSwitch.isChecked());
    }
    private void onThemeClick(View view) { showThemeDialog(); }
    /**
     * The text is updated even while suppressed, so a seeded state is still shown; only the saving
     * step is skipped.
     */
    private void onAutoChanged(CompoundButton compoundButton, boolean checked) {
        updateAutoText(checked);
        if (!suppressAutoToggle) {
            OrientationManager.getInstance(activity).openLinksOption.setEnabled(checked);
        }
    }
    /**
     * Only reacts while the screen is visible; resizes while it is hidden are picked up by the
     * layoutPage in the next revealPage.
     */
    private void onRootLayout(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (aboutView.getVisibility() == View.VISIBLE && ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop))) {
            layoutPage();
        }
    }

    /**
     * Forwards only user changes; while showPrivacyPage seeds the switch the flag is set and
     * nothing is forwarded.
     */
    private void onPrivacyChanged(CompoundButton compoundButton, boolean checked) {
        if (!suppressPrivacyToggle) callbacks.setAnalytics(checked);
    }

    /**
     * Like onPrivacyChanged, this skips the seeding done in showPrivacyPage and forwards only user
     * changes to the callbacks.
     */
    private void onAnalyticsChanged(CompoundButton compoundButton, boolean checked) {
        if (!suppressAnalyticsToggle) callbacks.setDarkMode(checked);
    }

    private void onFeedbackClick(View view) { onLinkOpened.accept(activity.getString(Strings.feedbackLink)); }
    private void onContactClick(View view) { onLinkOpened.accept(activity.getString(Strings.contactLink)); }
    private void onLicencesClick(View view) { showLicencesPage(); }
    private void onPrivacyClick(View view) { showPrivacyPage(); }
    private void onBackClick(View view) { goBack(); }
    /**
     * The index i is the chosen row, which lines up with the list that built the dialog labels.
     */
    private void onLanguageSelected(List list, StringSetting stringSetting, DialogInterface dialogInterface, int i) {
        String code = ((Language) list.get(i)).code;
        dialogInterface.dismiss();
        // Choosing the current language only closes the dialog. A different code is saved, and
        // then the activity is recreated with the extra so the Interface page reopens.
        if (!code.equals(stringSetting.getString())) {
            stringSetting.setString(code);
            activity.getIntent().putExtra(EXTRA_REOPEN_INTERFACE, true);
            activity.recreate();
        }
    }
    private void onLanguageDialogShown(AlertDialog alertDialog, DialogInterface dialogInterface) { styleDialogButton(alertDialog); }
    /**
     * Applies the mode at the tapped index and then refreshes modeText. No recreate is needed
     * here.
     */
    private void onOrientationSelected(OrientationManager orientationManager, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        orientationManager.setOrientationMode(activity, themeModes[i]);
        refreshThemeMode();
    }
    private void onOrientationDialogShown(AlertDialog alertDialog, DialogInterface dialogInterface) { styleDialogButton(alertDialog); }

    // Lays out the about grid for the current width of its parent.
    private void relayoutGrid() {
        // The grid is sized from its parent's inner width. For example, a width of 1080 with 48px
        // padding on each side gives 984px.
        View view = (View) pageGrid.getParent();
        // Called through pageGrid.post, so the parent has been measured and getWidth is non-zero
        // when this reads it.
        MdLayoutUtils.layoutInGrid(
                pageGrid,
                view.getWidth() - view.getPaddingLeft() - view.getPaddingRight(),
                activity.getResources().getDimensionPixelSize(Dimens.gridCellWidth),
                activity.getResources().getDimensionPixelSize(Dimens.gridCellSpacing),
                4,
                activity.getResources().getDimensionPixelSize(Dimens.gridPaddingHorizontal),
                activity.getResources().getDimensionPixelSize(Dimens.gridPaddingVertical),
                activity.getResources().getDimensionPixelSize(Dimens.contentCardWidth),
                activity.getResources().getDimensionPixelSize(MdDimens.listItemMinHeight),
                activity.getResources().getDimension(Dimens.rowPadding));
    }

    /**
     * Seeds every Interface-page control from stored state, with each switch's suppress flag
     * raised so the seeding does not save or recreate anything.
     */
    private void refreshToggles() {
        suppressDarkModeToggle = true;
        darkModeSwitch.setChecked(DefaultValues.isMonochrome());
        suppressDarkModeToggle = false;
        // themeNameText shows the name of the current language. It stays empty if no listed
        // language has the stored code.
        String currentCode = Language.languageSetting(activity).getString();
        this.themeNameText.setText("");
        for (Language languageOption : (List<Language>) Language.languages(activity)) {
            if (languageOption.code.equals(currentCode)) {
                this.themeNameText.setText(languageOption.name);
                break;
            }
        }
        // Raising the flag keeps onThemeSwitchChanged from setting the reopen extra and calling
        // onThemeChanged for a programmatic change.
        suppressThemeToggle = true;
        themeSwitch.setChecked(isThemeSwitchEnabled.getAsBoolean());
        suppressThemeToggle = false;
        refreshThemeMode();
        // The text is updated explicitly because setChecked does not call the listener when the
        // state is unchanged.
        suppressAutoToggle = true;
        autoSwitch.setChecked(OrientationManager.getInstance(activity).openLinksOption.isEnabled());
        updateAutoText(autoSwitch.isChecked());
        suppressAutoToggle = false;
    }

    /**
     * Looks up the current mode in themeModes and shows the title at the same index. If the mode
     * is not in the array, modeText keeps its old text.
     */
    private void refreshThemeMode() {
        OrientationManager.OrientationMode current = OrientationManager.getInstance(activity).getOrientationMode();
        for (int i = 0; i < themeModes.length; i++) {
            if (themeModes[i] == current) {
                modeText.setText(modeTitleIds[i]);
                return;
            }
        }
    }

    // Binds the What's new header through the hook, or hides it when none is set.
    private void refreshLogo() {
        // The static is read once into a local, so a concurrent setLogoBinder cannot change it
        // between the null check and the call.
        HeaderBinder controller = AboutScreen.controller;
        if (controller == null) {
            logoView.setVisibility(View.GONE);
            return;
        }
        controller.bindHeader(activity, logoView, versionText, subtitleText, actionButton);
    }

    // Routes link clicks to the link consumer. Text without spans passes through.
    private CharSequence linkify(CharSequence charSequence) {
        // Only Spanned text can carry URLSpans; plain strings are returned as they are.
        if (!(charSequence instanceof Spanned)) return charSequence;
        // Copies the text so the spans can be replaced without touching the caller's object.
        SpannableString spannableString = new SpannableString(charSequence);
        int length = spannableString.length();
        // Each URLSpan is replaced, at the same start, end and flags, by a span whose click goes
        // to onLinkOpened instead of the default handler.
        for (URLSpan span : (URLSpan[]) spannableString.getSpans(0, length, URLSpan.class)) {
            int spanStart = spannableString.getSpanStart(span);
            int spanEnd = spannableString.getSpanEnd(span);
            int spanFlags = spannableString.getSpanFlags(span);
            String url = span.getURL();
            // The old span is removed before the new one is added, so only one link covers the
            // range.
            spannableString.removeSpan(span);
            spannableString.setSpan(
                    new URLSpan(url) {
                        @Override
                        public void onClick(View view) {
                            // getURL is the URL captured from the original span, so each link
                            // keeps its own target.
                            AboutScreen.getLinkOpener(AboutScreen.this).accept(getURL());
                        }
                    },
                    spanStart, spanEnd, spanFlags);
        }
        return spannableString;
    }

    /**
     * Global for all screens; a null binder makes refreshLogo hide the header.
     */
    public static void setLogoBinder(HeaderBinder headerBinder) { controller = headerBinder; }

    /**
     * Layout runs only when the screen is visible; otherwise revealPage, which callers run next,
     * does it.
     */
    private void showAboutPage() {
        showPage(Section.ABOUT, Strings.aboutTitle, aboutPage);
        // The grid is laid out on a post so that it runs after the page's own layout has given the
        // parent a width.
        if (aboutView.getVisibility() == View.VISIBLE) {
            layoutPage();
            pageGrid.post(() -> relayoutGrid());
        }
    }

    /**
     * Hides all six pages and then shows the requested one, so exactly one page is visible. It
     * also records the section that layoutPage and goBack read.
     */
    private void showPage(Section section, int titleResId, NestedScrollView scrollView) {
        currentSection = section;
        pageTitleText.setText(titleResId);
        aboutPage.setVisibility(View.GONE);
        whatsNewPage.setVisibility(View.GONE);
        privacyPage.setVisibility(View.GONE);
        interfacePage.setVisibility(View.GONE);
        moreInfoPage.setVisibility(View.GONE);
        licencesPage.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        // Each page opens scrolled to the top, even if it had been scrolled before.
        scrollView.scrollTo(0, 0);
    }

    /**
     * Reached from the menu row or from the constructor's post after a recreate, so it inflates
     * first and seeds the controls before showing them.
     */
    private void showInterfacePage() {
        ensureInflated();
        refreshToggles();
        showPage(Section.INTERFACE, MdStringIds.interfaceTitle, interfacePage);
        revealPage();
    }

    /**
     * Builds one label per listed language and pre-selects the current one. If the stored code is
     * not found, the first row is selected.
     */
    private void showLanguageDialog() {
        List languages = Language.languages(activity);
        CharSequence[] labels = new CharSequence[languages.size()];
        StringSetting stringSetting = Language.languageSetting(activity);
        String currentCode = stringSetting.getString();
        int checkedItem = 0;
        for (int i = 0; i < languages.size(); i += 1) {
            Language languageItem = (Language) languages.get(i);
            labels[i] = languageItem.name;
            if (languageItem.code.equals(currentCode)) checkedItem = i;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(MdStringIds.languageTitle)
            .setSingleChoiceItems(labels, checkedItem, (dialogInterface, i) -> onLanguageSelected(languages, stringSetting, dialogInterface, i))
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        // The monochrome and tint treatments are applied to the dialog's views before it is shown.
        MediaControls.applyMonochromeToTree(dialog.getWindow().getDecorView());
        MdTintHelper.trackViewTint(dialog.getWindow().getDecorView());
        // The Cancel button is styled on show, because the button does not exist before then.
        dialog.setOnShowListener(dialogInterface -> onLanguageDialogShown(dialog, dialogInterface));
        dialog.show();
    }

    /**
     * The licences text is loaded lazily, the first time this page is opened.
     */
    private void showLicencesPage() {
        if (licencesSupplier != null) {
            // The licence text is set on first show only.
            TextView licencesTextView = (TextView) activity.findViewById(Ids.licencesText);
            licencesTextView.setMovementMethod(LinkMovementMethod.getInstance());
            licencesTextView.setText(linkify((CharSequence) licencesSupplier.get()));
            licencesSupplier = null;
        }
        showPage(Section.LICENCES, Strings.licencesTitle, licencesPage);
        revealPage();
    }

    private void showMoreInfoPage() {
        showPage(Section.MORE_INFO, Strings.moreInfoTitle, moreInfoPage);
        revealPage();
    }

    /**
     * Each label holds the mode title, a newline and a smaller summary. The pre-selected row is
     * the current mode, or the first row if the mode is not found.
     */
    private void showThemeDialog() {
        OrientationManager orientationManager = OrientationManager.getInstance(activity);
        OrientationManager.OrientationMode current = orientationManager.getOrientationMode();
        int checkedItem = 0;
        CharSequence[] labels = new CharSequence[themeModes.length];
        for (int i = 0; i < themeModes.length; i++) {
            String title = activity.getString(modeTitleIds[i]);
            SpannableString spannableString = new SpannableString(
                title + "\n" + activity.getString(modeSummaryIds[i]));
            // Summaries are smaller than titles.
            spannableString.setSpan(new android.text.style.RelativeSizeSpan(0.85f),
                title.length() + 1, spannableString.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The summary span starts at title.length() + 1, just past the newline. For a
            // 6-character title it covers index 7 to the end.
            labels[i] = spannableString;
            if (themeModes[i] == current) checkedItem = i;
        }
        // The dialog index i maps straight to themeModes[i] in onOrientationSelected.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(MdStringIds.modeTitle)
            .setSingleChoiceItems(labels, checkedItem, (dialogInterface, i) -> onOrientationSelected(orientationManager, dialogInterface, i))
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        MediaControls.applyMonochromeToTree(dialog.getWindow().getDecorView());
        MdTintHelper.trackViewTint(dialog.getWindow().getDecorView());
        dialog.setOnShowListener(dialogInterface -> onOrientationDialogShown(dialog, dialogInterface));
        dialog.show();
    }

    // Brings the opened page forward, sizes it, and lays out the grid.
    private void revealPage() {
        // Brings the container above its sibling views before making it visible and fitting it.
        aboutView.bringToFront();
        aboutView.setVisibility(View.VISIBLE);
        layoutPage();
        // Lay out the grid after the page itself is laid out.
        if (currentSection == Section.ABOUT) pageGrid.post(() -> relayoutGrid());
    }

    /**
     * Seeds both switches from the callbacks with their flags raised, so opening the page does not
     * report a change back.
     */
    private void showPrivacyPage() {
        suppressPrivacyToggle = true;
        privacyToggle.setChecked(callbacks.isPrivacyOn());
        suppressPrivacyToggle = false;
        suppressAnalyticsToggle = true;
        analyticsToggle.setChecked(callbacks.isDarkModeOn());
        suppressAnalyticsToggle = false;
        showPage(Section.PRIVACY, Strings.privacyTitle, privacyPage);
        revealPage();
    }

    /**
     * The opening used by reopenWhatsNew. It marks the page as pending and hides the description,
     * so Back closes the screen rather than going to the about page.
     */
    private void showWhatsNewPage() {
        ensureInflated();
        whatsNewPending = true;
        descriptionText.setVisibility(View.GONE);
        refreshLogo();
        showPage(Section.WHATS_NEW, Strings.whatsNewTitle, whatsNewPage);
        revealPage();
    }

    // Shows the What's new page on the activity's live screen. Returns false when
    // the activity has none.
    public static boolean reopenWhatsNew(Activity activity) {
        // The lock is held only for the lookup. showWhatsNewPage runs outside it, so view work
        // never happens under the lock.
        AboutScreen screen;
        synchronized (lock) {
            WeakReference ref = (WeakReference) activeScreens.get(activity);
            // A cleared reference counts as no screen, the same as a missing entry.
            screen = ref != null ? (AboutScreen) ref.get() : null;
            if (screen == null) return false;
        }
        screen.showWhatsNewPage();
        return true;
    }

    // Mirrors the switch state into the header toggle row's status text and its
    // content description.
    private void updateAutoText(boolean checked) {
        // The status text and the row's content description both follow the switch state. The
        // description reads as the option title, ". " and then the status text.
        this.statusText.setText(checked ? MdStringIds.statusOn : MdStringIds.statusOff);
        headerToggleRow.setContentDescription(
                activity.getString(MdStringIds.openLinksTitle) + ". " + this.statusText.getText());
    }

    // Closes the screen when it is shown. Returns whether it was shown.
    public boolean handleBack() {
        // Returns false when the screen has never been inflated or is hidden, so the caller can
        // handle Back itself.
        if (aboutView != null && aboutView.getVisibility() == View.VISIBLE) {
            // When What's new was opened through reopenWhatsNew, showDescription closes the
            // screen. Otherwise the container is hidden first, so showAboutPage only resets the
            // section for the next time the screen opens.
            if (whatsNewPending) {
                showDescription();
            } else {
                aboutView.setVisibility(View.GONE);
                showAboutPage();
            }
            return true;
        }
        return false;
    }

    /**
     * Moves one level up: the sub-pages go to the about page or to More info, and from the about
     * page itself the screen closes. Returns false when nothing is shown.
     */
    public boolean goBack() {
        if (aboutView != null && aboutView.getVisibility() == View.VISIBLE) {
            switch (currentSection) {
                case WHATS_NEW:
                    if (whatsNewPending) {
                        showDescription();
                    } else {
                        showAboutPage();
                    }
                    break;
                // The Privacy and Licences pages are opened from More info, so Back returns there.
                case PRIVACY:
                    // PRIVACY was reached from More info, so go back there.
                    showMoreInfoPage();
                    break;
                case INTERFACE:
                case MORE_INFO:
                    showAboutPage();
                    break;
                case LICENCES:
                    // LICENCES also belongs to More info.
                    showMoreInfoPage();
                    break;
                // The ABOUT case: handleBack hides the screen and onClosed then tells the host
                // that it has closed.
                default:
                    handleBack();
                    onClosed.run();
                    break;
            }
            return true;
        }
        return false;
    }

    // Opens the screen on the about page.
    public void openAbout() {
        ensureInflated();
        showAboutPage();
        revealPage();
    }

    /**
     * The What's new page opened from the menu row. It clears the pending flag and shows the
     * description, so Back returns to the about page.
     */
    public void openWhatsNew() {
        ensureInflated();
        whatsNewPending = false;
        descriptionText.setVisibility(View.VISIBLE);
        refreshLogo();
        showPage(Section.WHATS_NEW, Strings.whatsNewOpenTitle, whatsNewPage);
        revealPage();
    }
}
