/*
 * Listens for Bluetooth link disconnects. When the pause-on-disconnect setting is on and the lost
 * device's class advertises the audio service, it broadcasts control code 3 on
 * "serviceControlAction", which ReadAloudService's control receiver turns into a pause.
 */
package org.zenvovel.tts;

import settings.TtsSettings;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class BluetoothConnectReceiver extends BroadcastReceiver {
	private int retryCount = 0;
	private Handler handler = new Handler();
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			return;
		}
		if (!TtsSettings.get(context).pauseOnDisconnect.get()) {
			return;
		}

		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		if (device != null) {
			try {
				// Reading the device class can throw SecurityException when Bluetooth permission
				// is missing; the catch then sends nothing.
				BluetoothClass bluetoothClass = device.getBluetoothClass();
				if (bluetoothClass != null &&
						bluetoothClass.hasService(BluetoothClass.Service.AUDIO)) {

					Intent controlIntent = new Intent("serviceControlAction");
					// 3: pause playback
					controlIntent.putExtra("serviceControlCode", 3);
					context.sendBroadcast(controlIntent);
				}
			} catch (SecurityException ignored) {
			}
		}
	}

}
