/*
 * Static JNI bindings to the native "djvu-reader" library, which is loaded when the class
 * initializes. open takes a file descriptor and returns a handle that the other calls take.
 */
package org.zenvovel.djvu;

import android.graphics.Bitmap;

import java.io.IOException;

final class DjVuNative {
    static {
        System.loadLibrary("djvu-reader");
    }

    private DjVuNative() {
    }

    static native void close(long handle);

    static native byte[] info(long handle, int pageIndex);

    static native long open(int fd);

    static native void render(long handle, int pageIndex, Bitmap bitmap, int x, int y, int width, int height) throws IOException;

    static native long size(long handle, int pageIndex) throws IOException;

    static native void trim(long handle);
}
