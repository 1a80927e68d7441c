package org.zenvovel.common;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;

import org.zenvovel.theme.ThemeManager;

/**
 * Base of the app's activities. onCreate runs the onPreCreate() hook before the platform creates
 * the activity (themes are set there), then shows the layout the subclass names in layoutId()
 * and makes its toolbar the action bar. Back presses go to handleBackPressed() first; when it
 * does not consume them, the activity goes back as usual. It also holds the legacy storage
 * permission check for devices below API 29.
 */
public abstract class BaseActivity extends AppCompatActivity {
	private static final int REQUEST_STORAGE_PERMISSION = 48;

	private MaterialToolbar myToolbar;

	private final OnBackPressedCallback myBackCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			if (handleBackPressed()) {
				return;
			}
			// Not consumed: the default back handling (finishing the activity) runs once.
			setEnabled(false);
			getOnBackPressedDispatcher().onBackPressed();
			setEnabled(true);
		}
	};

	/**
	 * The layout resource of the screen; 0 when the activity sets its content itself.
	 */
	protected abstract int layoutId();

	/**
	 * Runs before super.onCreate, so that themes and window features set here apply to the
	 * decor and the inflated layout. Applies the app's theme variant; subclasses that choose a
	 * base theme call setTheme before calling this.
	 */
	protected void onPreCreate() {
		ThemeManager.applyThemeStyle(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onPreCreate();
		super.onCreate(savedInstanceState);
		final int layout = layoutId();
		if (layout != 0) {
			setContentView(layout);
			myToolbar = findToolbar(getWindow().getDecorView());
			if (myToolbar != null) {
				setSupportActionBar(myToolbar);
			}
		}
		getOnBackPressedDispatcher().addCallback(this, myBackCallback);
	}

	private static MaterialToolbar findToolbar(View view) {
		if (view instanceof MaterialToolbar) {
			return (MaterialToolbar)view;
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); ++i) {
				final MaterialToolbar found = findToolbar(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The toolbar of the layout (its first MaterialToolbar), set as the support action bar; null
	 * when the layout has none.
	 */
	public MaterialToolbar getToolbar() {
		return myToolbar;
	}

	/**
	 * Shows or hides the title in the action bar.
	 */
	public void setTitleVisible(boolean visible) {
		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayShowTitleEnabled(visible);
		}
	}

	/**
	 * Offered every back press first. Returns true when the press was consumed; the base consumes
	 * none, so the activity goes back.
	 */
	protected boolean handleBackPressed() {
		return false;
	}

	/**
	 * The current insets of the window (system bars, cutout, IME); empty insets before the decor
	 * view is attached.
	 */
	public WindowInsetsCompat windowInsets() {
		final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
		return insets != null ? insets : new WindowInsetsCompat.Builder().build();
	}

	/**
	 * Storage check for devices that still use the write-storage runtime permission. Returns
	 * true when the permission is held (onStoragePermissionGranted(true) has then run); otherwise
	 * it asks for it and returns false, and the answer arrives in onRequestPermissionsResult.
	 * From API 29 on, the app's files are reached without it.
	 */
	protected boolean checkStoragePermissionPre29() {
		if (Build.VERSION.SDK_INT >= 29
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
			onStoragePermissionGranted(true);
			return true;
		}
		ActivityCompat.requestPermissions(
			this,
			new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			},
			REQUEST_STORAGE_PERMISSION
		);
		return false;
	}

	/**
	 * Called once storage access is there; initialize asks the activity to set up the folders
	 * that need it. The base has nothing to set up.
	 */
	protected void onStoragePermissionGranted(boolean initialize) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_STORAGE_PERMISSION
				&& grantResults.length > 0
				&& grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
			onStoragePermissionGranted(true);
		}
	}
}
