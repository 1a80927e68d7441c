/*
 * Checks whether a stored same-device purchase exists and matches the account signed in to that
 * purchase's catalog; if so, it opens the purchase page, otherwise the launch activity, and then
 * finishes either way.
 */
package org.zenvovel.library.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.nativelib.network.Catalog;

/**
 * Reopens the book info page of the pending purchase if it belongs to the signed-in account;
 * otherwise brings up the app's launch activity.
 */
public final class ReadinoReturnActivity extends Activity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This runs before Catalog.create, which the following lines depend on.
		NativeFormats.initialize(this);
		final PurchaseStore.PurchaseOperation purchase = PurchaseStore.getInstance(this).getSameDevicePurchase();
		if (purchase != null) {
			final Catalog storeCatalog = Catalog.create(purchase.catalogRootUrl);
			final PurchaseStore.AccountKey current = PurchaseStore.accountKeyOf(StringPair.fromPair(storeCatalog.getAuthenticationIdentity()));
			// The catalog is created only to read its authentication identity, so it is closed
			// right after.
			storeCatalog.close();
			if (PurchaseStore.matchesAccountAndUrl(purchase, current, null)) {
				startActivity(NetworkBookInfoActivity.intentForPurchase(this, purchase));
				finish();
				return;
			}
		}
		final Intent back = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (back != null) {
			// These flags bring the app's task to the front and reset it if needed, instead of
			// stacking a new launch screen on top.
			back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(back);
		}
		// Both paths finish here, so this activity never stays on screen.
		finish();
	}
}
