/*
 * Plays a twenty-paragraph book through ReadAloudHost and sends two broadcasts that must each
 * pause it: the audio-becoming-noisy intent, and a Bluetooth ACL disconnect for a device whose
 * class reports headphones. A pause shows in the panel, where the play button becomes visible
 * again. Between the two cases play is pressed and the looper is stepped until the pause button is
 * back, so the second broadcast also arrives while reading.
 */
package org.zenvovel.tts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.zalnemex.R;

/** Reading pauses when the headphones are pulled out or a Bluetooth headset disconnects. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudDisconnectTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headsetUnplugAndBluetoothDisconnectPauseTheReading() throws Exception {
        ReadAloudHost host = new ReadAloudHost();
        host.playBook(folder.getRoot(), 20);
        View play = host.activity.findViewById(R.id.tts_play_button);
        View pause = host.activity.findViewById(R.id.tts_pause_button);

        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        host.stepUntil(() -> pause.getVisibility() == View.VISIBLE);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // BluetoothClass has no public constructor, so it is built from a parcel holding one int,
        // the audio service bit OR'd with the headphones device code.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(BluetoothClass.Service.AUDIO | BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        // Rewinding to position 0 lets createFromParcel read back the int just written.
        parcel.setDataPosition(0);
        shadowOf(headset).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        // Idling the main looper delivers the broadcast to its receivers before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, play.getVisibility());
    }
}
