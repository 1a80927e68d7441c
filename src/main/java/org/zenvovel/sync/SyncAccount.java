/*
 * Returns the stored cloud authorization token, which the status view shows as the account name.
 */
package org.zenvovel.sync;

import android.content.Context;

import org.zenvovel.network.auth.NativeCloudAuthorization;

public abstract class SyncAccount {
	public static String getCloudAccount(Context context) {
		return NativeCloudAuthorization.getAuthToken(context);
	}
}
