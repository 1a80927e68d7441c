/*
 * Stand-in for the inkBOOK device SDK's entry point (inkbook.InkBookSdk: the static api object
 * that reads and sets the e-ink refresh mode, requests refreshes and drives the front light),
 * which is not published. Only the members that org.zenvovel.eink.InkBookSupport and
 * InkBookRefresh call. Off an inkBOOK device the SDK service does not exist: every call throws
 * UnsupportedOperationException, which those callers log and treat as "not available".
 */
package inkbook;

import android.app.Activity;
import android.view.View;

public final class InkBookSdk {
	public interface Api {
		RefreshMode getRefreshMode(Activity activity);

		RefreshMode getMode(Activity activity);

		boolean setRapidMode(Activity activity);

		boolean setA2Mode(Activity activity);

		boolean setDefaultMode(Activity activity);

		boolean requestViewRefresh(View view);

		boolean requestQualityRefresh(View view);

		boolean requestFullRefresh(Activity activity);

		boolean hasFrontLight(Activity activity);

		int getFrontLight(Activity activity);

		void setFrontLight(Activity activity, int level);
	}

	public static final Api api = new Api() {
		@Override
		public RefreshMode getRefreshMode(Activity activity) {
			throw unavailable();
		}

		@Override
		public RefreshMode getMode(Activity activity) {
			throw unavailable();
		}

		@Override
		public boolean setRapidMode(Activity activity) {
			throw unavailable();
		}

		@Override
		public boolean setA2Mode(Activity activity) {
			throw unavailable();
		}

		@Override
		public boolean setDefaultMode(Activity activity) {
			throw unavailable();
		}

		@Override
		public boolean requestViewRefresh(View view) {
			throw unavailable();
		}

		@Override
		public boolean requestQualityRefresh(View view) {
			throw unavailable();
		}

		@Override
		public boolean requestFullRefresh(Activity activity) {
			throw unavailable();
		}

		@Override
		public boolean hasFrontLight(Activity activity) {
			throw unavailable();
		}

		@Override
		public int getFrontLight(Activity activity) {
			throw unavailable();
		}

		@Override
		public void setFrontLight(Activity activity, int level) {
			throw unavailable();
		}
	};

	private InkBookSdk() {
	}

	private static UnsupportedOperationException unavailable() {
		return new UnsupportedOperationException("No inkBOOK SDK on this device");
	}
}
