/*
 * Backup agent whose onBackup and onRestore write and read nothing. Its only effect is that, once
 * a restore finishes, it has RestoredBooks create a marker, and it logs rather than throws if that
 * fails.
 */
package org.zenvovel.common;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public final class FBReaderBackupAgent extends BackupAgent {
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {
	}

	@Override
	public void onRestoreFinished() {
		super.onRestoreFinished();
		try {
			RestoredBooks.createMarker(this);
		} catch (IOException e) {
			Log.e("FBReader", "Could not mark restored storage for setup", e);
		}
	}
}
