/*
 * Shows one settings screen picked from the launching intent, either full-screen or, for the text
 * settings panel on a medium screen, as a non-modal left side panel. onPreCreate sets the mode
 * flags and theme before the base class builds the activity. onCreate loads the config groups and
 * adds the first fragment, and onStart and configuration changes re-apply the window layout. If a
 * configuration change moves across the medium-screen test, the activity restarts itself and
 * carries its saved state in an intent extra. In text settings mode the toolbar gets a close icon
 * and a back button that works only while the fragment back stack is not empty.
 */
package org.zenvovel.prefs;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.List;

import app.actions.ScreenUtils;
import app.resources.AttrIds;

import org.zenvovel.common.BaseActivity;
import org.zenvovel.md.MdStringIds;
import org.zenvovel.md.MdStyleIds;
import org.zenvovel.md.MdLayoutIds;
import org.zenvovel.md.MdThemeUtils;
import org.zenvovel.md.MdTintHelper;
import org.zenvovel.md.MdViewIds;
import org.zenvovel.prefs.tapzones.TapZonesActivity;
import org.zenvovel.theme.ThemeButtons;

import prefsui.BackStackTracker;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import settings.ContentConfigStore;

import strings.CommonStrings;

public class PreferenceActivity extends BaseActivity {
	/**
	 * Created only in setupToolbar in text settings mode; when it stays null,
	 * updateBackButtonState does nothing.
	 */
	private ImageButton backButton;
	/**
	 * Makes the panel-ready broadcast go out at most once per activity instance.
	 */
	private boolean textSettingsReadySent;
	private boolean textSettingsMode;
	/**
	 * True only when the panel extra is set and the screen is "textSettings"; dialogMode also
	 * needs a medium screen.
	 */
	private boolean textSettingsPanel;
	private boolean dialogMode;
	/**
	 * Defaults to true when the extra is absent.
	 */
	private boolean statusBarVisible;
	/**
	 * Registered while the field is initialised, because result launchers have to be registered
	 * before the activity is started.
	 */
	private final ActivityResultLauncher<Intent> tapZonesLauncher =
		registerForActivityResult(new StartActivityForResult(), result -> onTapZonesResult(result));

	/**
	 * Static entry point so code holding only the activity can refresh the back button's enabled
	 * state.
	 */
	public static void refreshBackButton(PreferenceActivity activity) {
		activity.updateBackButtonState();
	}

	/**
	 * Passing true also covers fragments in nested child managers; buttons are styled on start,
	 * once the dialog exists.
	 */
	private void registerDialogThemer() {
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(
			new FragmentManager.FragmentLifecycleCallbacks() {
				@Override
				public void onFragmentStarted(FragmentManager fm, Fragment fragment) {
					if (fragment instanceof PreferenceDialogFragmentCompat) {
						Dialog dialog = ((DialogFragment)fragment).getDialog();
						if (dialog instanceof AlertDialog) {
							ThemeButtons.styleDialogButtons(PreferenceActivity.this, (AlertDialog)dialog);
						}
					}
				}
			},
			true
		);
	}

	@Override
	protected void onPreCreate() {
		// Has to run before hasTextSettingsExtra, which reads textSettingsMode.
		textSettingsMode = "textSettings".equals(getOpenScreen(getIntent()));
		textSettingsPanel = hasTextSettingsExtra();
		dialogMode = textSettingsPanel && ScreenUtils.isMediumScreen(getResources().getConfiguration());
		statusBarVisible = getIntent().getBooleanExtra("org.zenvovel.reader.extra.STATUS_BAR_VISIBLE", true);
		// Full-screen text settings on a large screen, whose longest side is over 1000dp, also
		// gets the panel theme, but with a different overlay.
		boolean tallTextSettings = !textSettingsPanel && isTextSettingsScreen() && isLargeScreen();
		// The base theme has to be set before super.onPreCreate; the overlays below are layered on
		// it afterwards.
		if (dialogMode || tallTextSettings) {
			setTheme(MdStyleIds.panelTheme);
		}
		super.onPreCreate();
		if (dialogMode) {
			getTheme().applyStyle(MdStyleIds.sidePanelOverlay, true);
		} else if (tallTextSettings) {
			getTheme().applyStyle(MdStyleIds.largeScreenOverlay, true);
		}
		applySystemBarsFlags();
	}

	@Override
	protected final int layoutId() {
		return MdLayoutIds.settingsActivity;
	}
	
	/**
	 * Turns the window into a left-hand panel with no dim and a transparent background, sized by
	 * ScreenUtils. FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows behind
	 * it. It does nothing outside dialog mode and is re-run from onCreate, onStart and
	 * configuration changes.
	 */
	private void applyWindowLayout() {
		if (!dialogMode) {
			return;
		}
		applySystemBarsFlags();
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setDimAmount(0f);
		window.setGravity(Gravity.LEFT);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setLayout(
			ScreenUtils.getSidePanelWidth(getResources()),
			WindowManager.LayoutParams.MATCH_PARENT
		);
		window.getDecorView().setPadding(0, 0, 0, 0);
		window.getDecorView().setElevation(0f);
		// Touching outside the panel does not close it.
		setFinishOnTouchOutside(false);
		View detailsScreen = findViewById(MdViewIds.detailsScreen);
		if (detailsScreen != null) {
			detailsScreen.setBackgroundColor(
				MdThemeUtils.resolveColorAttr(this, android.R.attr.colorBackground)
			);
			detailsScreen.setPadding(0, 0, 0, 0);
		}
		findViewById(MdViewIds.sidePanelEdge).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows or hides the status bar to match the launch extra, through both the legacy window flag
	 * and the insets controller; re-applied when focus returns.
	 */
	private void applySystemBarsFlags() {
		if (!dialogMode) {
			return;
		}
		Window window = getWindow();
		WindowInsetsControllerCompat systemUi = WindowCompat.getInsetsController(window, window.getDecorView());
		if (statusBarVisible) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			systemUi.show(WindowInsetsCompat.Type.statusBars());
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			systemUi.hide(WindowInsetsCompat.Type.statusBars());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		applyWindowLayout();
	}

	/**
	 * Sets up text settings mode only: the navigation icon closes the activity, and a back button
	 * pinned to the end pops fragments. It is 56dp wide with 16dp padding, so at density 2.0 that
	 * is 112px wide with 32px padding.
	 */
	private void setupToolbar() {
		if (!textSettingsMode) {
			return;
		}
		MaterialToolbar toolbar = getToolbar();
		if (toolbar == null) {
			return;
		}
		int iconColor = MdThemeUtils.resolveColorAttr(this, AttrIds.toolbarIconColor);
		toolbar.setNavigationIcon(org.zenvovel.reader.R$drawable.ic_reader_toc_close);
		toolbar.setNavigationIconTint(iconColor);
		toolbar.setNavigationContentDescription(CommonStrings.close);
		toolbar.setNavigationOnClickListener(this::onNavigationClick);
		float density = getResources().getDisplayMetrics().density;
		int buttonWidth = Math.round(56 * density);
		int padding = Math.round(16 * density);
		backButton = new ImageButton(toolbar.getContext());
		backButton.setBackgroundResource(org.zenvovel.md.R$drawable.md_menu_panel_button_background);
		backButton.setContentDescription(getString(MdStringIds.back));
		backButton.setImageResource(org.zenvovel.md.R$drawable.md_ic_arrow_back);
		backButton.setColorFilter(iconColor);
		backButton.setPadding(padding, padding, padding, padding);
		backButton.setOnClickListener(this::onBackButtonClick);
		toolbar.addView(backButton, new Toolbar.LayoutParams(buttonWidth, -1, Gravity.END));
		getSupportFragmentManager().addOnBackStackChangedListener(new BackStackTracker(this));
		// Sets the starting state, since the back-stack listener fires only on later changes.
		updateBackButtonState();
	}

	private void updateBackButtonState() {
		if (backButton == null) {
			return;
		}
		// Disabled with no fragments on the back stack, and then drawn at 35% alpha.
		boolean enabled = (getSupportFragmentManager().getBackStackEntryCount() > 0);
		backButton.setEnabled(enabled);
		MdTintHelper.setViewAlpha(backButton, enabled ? 1f : 0.35f);
	}

	protected boolean isTextSettingsScreen() {
		return "textSettings".equals(getOpenScreen(getIntent()));
	}

	private boolean isLargeScreen() {
		Configuration configuration = getResources().getConfiguration();
		// Uses the longest side, so 1280x800dp counts as large (1280 > 1000) and 960x600dp does
		// not.
		return Math.max(configuration.screenWidthDp, configuration.screenHeightDp) > 1000;
	}

	private boolean hasTextSettingsExtra() {
		return getIntent().getBooleanExtra("org.zenvovel.reader.extra.TEXT_SETTINGS_PANEL", false)
			&& textSettingsMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With no system-saved state, uses the bundle that restartWithState put into the intent.
		// The extra is then removed so a later recreation cannot reuse stale state.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getBundleExtra("restoredTextSettingsPanelState");
		}
		getIntent().removeExtra("restoredTextSettingsPanelState");
		super.onCreate(savedInstanceState);
		registerDialogThemer();
		setupToolbar();
		applyWindowLayout();
		{
			// The stored settings groups are loaded before any fragment is created and reads them.
			ContentConfigStore store = ContentConfigStore.getInstance(this);
			store.loadGroup("Style");
			store.loadGroup("Options");
			store.loadGroup("LookNFeel");
			store.loadGroup("Fonts");
			store.loadGroup("Files");
			store.loadGroup("Scrolling");
			store.loadGroup("Colors");
			store.loadGroup("Sync");
		}
		// On restore, the fragment manager rebuilds the fragments, so the first fragment is added
		// only on a fresh start; an unknown or missing screen id closes the activity.
		if (savedInstanceState == null) {
			final FragmentManager fm = getSupportFragmentManager();
			final Fragment fragment = createInitialFragment();
			if (fragment == null) {
				finish();
				return;
			}
			fm.beginTransaction().add(MdViewIds.fragmentContainer, fragment, "settings").commit();
		}
	}

	protected Fragment createInitialFragment() {
		return createFragment(getOpenScreen(getIntent()));
	}

	public void openTapZones() {
		tapZonesLauncher.launch(new Intent(this, TapZonesActivity.class));
	}

	private void onTapZonesResult(ActivityResult result) {
		if (result.getResultCode() == android.app.Activity.RESULT_OK) {
			// A successful result from the tap zones screen closes this activity as well.
			finish();
		}
	}

	/**
	 * A VIEW intent with the custom preferences scheme gives its scheme-specific part, so
	 * "scheme:tts" becomes "tts". Otherwise the "open_screen" extra is used, and a null intent
	 * gives null.
	 */
	private static String getOpenScreen(Intent intent) {
		if (intent == null) {
			return null;
		}
		final Uri data = intent.getData();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && "fbreader-preferences".equals(data.getScheme())) {
			return data.getEncodedSchemeSpecificPart();
		}
		return intent.getStringExtra("open_screen");
	}

	private static Fragment createFragment(String id) {
		if (id == null) {
			return null;
		}
		// "fonts" and "text" both open TextFragment; any other id gives null.
		switch (id) {
			case "advanced":
				return new AdvancedTextSettingsFragment();
			case "css":
				return new CSSFragment();
			case "fonts":
			case "text":
				return new TextFragment();
			case "margins":
				return new MarginsFragment();
			case "scrollBar":
				return new FooterFragment();
			case "textSettings":
				return new TextSettingsFragment();
			case "tts":
				return new TextToSpeechFragment();
			default:
				return null;
		}
	}

	/**
	 * Relaunches the same intent with the current saved state and finishes this instance, because
	 * the theme chosen in onPreCreate cannot change in place. FORWARD_RESULT passes any result on
	 * to the original caller. setFlags replaces the flags the intent already had.
	 */
	private void restartWithState() {
		Bundle state = new Bundle();
		onSaveInstanceState(state);
		startActivity(
			new Intent(getIntent())
				.putExtra("restoredTextSettingsPanelState", state)
				.setFlags(
					Intent.FLAG_ACTIVITY_FORWARD_RESULT
						| Intent.FLAG_ACTIVITY_NO_ANIMATION
				)
		);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!textSettingsPanel) {
			return;
		}
		// Restarts when the screen crosses the medium-size test in either direction; otherwise
		// only the panel width and flags are refreshed.
		if (ScreenUtils.isMediumScreen(newConfig) != dialogMode) {
			restartWithState();
		} else {
			applyWindowLayout();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			applySystemBarsFlags();
			// Tells the reader, within this package only, that the panel is first focused and on
			// screen.
			if (textSettingsPanel && !textSettingsReadySent) {
				textSettingsReadySent = true;
				sendBroadcast(
					new Intent("org.zenvovel.reader.action.TEXT_SETTINGS_PANEL_READY")
						.setPackage(getPackageName())
				);
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The panel closes with no exit animation.
		if (textSettingsPanel) {
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	private void onNavigationClick(View view) {
		finish();
	}

	private void onBackButtonClick(View view) {
		getSupportFragmentManager().popBackStack();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// For this request code an OK result imports from the returned URI; all other codes go
			// to the base class.
			case 1753:
				if (resultCode == RESULT_OK) {
					onTtsSubstitutionsImported(data.getData());
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * A short toast over the settings screen.
	 */
	void showToastMessage(String message) {
		android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
	}

	void showToastMessage(int messageId) {
		showToastMessage(getString(messageId));
	}

	/**
	 * Stores the URI and imports it, then refreshes every TextToSpeechFragment held directly by
	 * this activity's fragment manager.
	 */
	private void onTtsSubstitutionsImported(Uri uri) {
		ImportTTSSubstitutionsPreference.saveUriAndImport(this, uri);
		final List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof TextToSpeechFragment) {
				((TextToSpeechFragment)fragment).updateSubstitutionsStatus();
			}
		}
	}
}
