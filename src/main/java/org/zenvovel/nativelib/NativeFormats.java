/*
 * Prepares the native format library. initialize sets up the network client, gives the native side
 * the application context and starts bearer and password authentication. It makes up to five
 * attempts, pausing 25 ms after each failure. It then installs an archive manager that sends entry
 * sizes, entry names and stream opening to NativeInputStream.
 */
package org.zenvovel.nativelib;

import common.NetworkClient;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.zenvovel.filesystem.UriFile;
import org.zenvovel.nativelib.network.BearerAuthentication;
import org.zenvovel.nativelib.network.PasswordAuthentication;

public abstract class NativeFormats {
    public static native long engineVersion();

    private static native void setApplicationContext(Context context);

    public static void initialize(Context context) {
        // Up to five attempts, pausing briefly after each failure
        for (int i = 0; i < 5; i++) {
            try {
                NetworkClient.setup(context, "NativeFormats-v6");
                NativeFormats.setApplicationContext(context.getApplicationContext());
                BearerAuthentication.initialize(context);
                PasswordAuthentication.initialize();
                break;
            } catch (Throwable e) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException ex) {
                }
            }
        }
        // This runs whether or not any attempt succeeded.
        UriFile.setArchiveManager(new UriFile.ArchiveManager() {
            @Override
            public long entrySize(UriFile file, String entryName) {
                return NativeInputStream.sizeOfEntry(file, entryName);
            }

            @Override
            public String[] entryNames(UriFile file) {
                return NativeInputStream.entryNames(file);
            }

            @Override
            public InputStream openStream(UriFile file, UriFile.ArchiveInfo options)
                    throws IOException {
                return new NativeInputStream(file, options);
            }

            @Override
            public InputStream openEntryStream(UriFile file, String entry,
                                               UriFile.ArchiveInfo options) throws IOException {
                return new NativeInputStream(file, entry, options);
            }
        });
    }
}
