/*
 * Reads a RegularFile through a FileChannel taken from its ParcelFileDescriptor. The descriptor,
 * stream and channel are opened together and released together by closeStream. A null channel is
 * the failure flag that failed, read and skip check. close releases nothing: a healthy wrapper is
 * handed to InputStreamWrapper's cache for reuse, and rewind repositions it, reopening the file if
 * seeking fails. Each step is logged when a logger is registered for the file's Uri.
 */
package org.zenvovel.filesystem;

import android.os.ParcelFileDescriptor;

import util.IoUtils;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

final class ChannelInputWrapper extends AbstractRegularFileStream {
    private FileChannel channel;
    private FileInputStream stream;
    private ParcelFileDescriptor descriptor;

    ChannelInputWrapper(RegularFile file) {
        super(file);
        open();
    }

    /**
     * Any error, including a null descriptor, ends in closeStream and leaves channel null, so the
     * constructor does not throw and callers must check failed.
     */
    private void open() {
        UriFile.UriLogger logger = UriFile.loggers.get(file.uri);
        try {
            if (logger != null) {
                logger.log("opening " + this);
            }
            this.descriptor = file.openDescriptor();
            this.stream = new FileInputStream(descriptor.getFileDescriptor());
            this.channel = this.stream.getChannel();
            if (logger != null) {
                logger.log("opened " + this + " => " + failed());
            }
        } catch (Throwable e) {
            if (logger != null) {
                logger.log("opening exception " + this + " => " + e);
            }
            closeStream();
        }
    }

    @Override
    void closeStream() {
        UriFile.UriLogger logger = UriFile.loggers.get(file.uri);
        if (logger != null) {
            logger.log("closing " + this + " permanently");
        }
        IoUtils.close(channel);
        IoUtils.close(stream);
        IoUtils.close(descriptor);
        // Only channel is cleared, because failed looks at it alone. The stream and descriptor are
        // closed but keep their references.
        channel = null;
    }

    @Override
    public void close() {
        UriFile.UriLogger logger = UriFile.loggers.get(file.uri);
        if (logger != null) {
            logger.log("closing " + this + " temporary");
        }
        // Failed wrappers are just dropped; their resources were already released when they
        // failed.
        if (!failed()) {
            InputStreamWrapper.storeInCache(file.uri, this);
        }
    }

    @Override
    public boolean failed() {
        return this.channel == null;
    }

    @Override
    public int read(byte[] bytes, int offset, int count) {
        UriFile.UriLogger logger = UriFile.loggers.get(file.uri);
        if (failed()) {
            if (logger != null) {
                logger.log("reading failure " + this);
            }
            return -1;
        }
        try {
            // The channel signals end of data with -1, which becomes 0 here, so -1 from this
            // method means only that the wrapper failed.
            return Math.max(0, channel.read(ByteBuffer.wrap(bytes, offset, count)));
        } catch (Throwable e) {
            if (logger != null) {
                logger.log("reading exception " + this + " => " + e);
            }
            closeStream();
            return -1;
        }
    }

    @Override
    public void rewind() {
        UriFile.UriLogger logger = UriFile.loggers.get(file.uri);
        if (logger != null) {
            logger.log("rewinding " + this);
        }
        try {
            // On a failed wrapper channel is null, so this throws and control reaches the reopen
            // below.
            channel.position(0L);
            if (channel.position() == 0L) {
                return; // succeeded
            }
            if (logger != null) {
                logger.log("rewinding failure " + channel.position() + " != 0L");
            }
        } catch (Throwable e) {
            if (logger != null) {
                logger.log("rewinding exception " + this + " => " + e);
            }
        }
        // Closing first releases the old descriptor before open takes a new one. If open fails
        // too, the wrapper stays failed.
        closeStream();
        open();
    }

    @Override
    public long skip(long n) {
        if (failed()) {
            return -1;
        }
        try {
            long start = channel.position();
            channel.position(start + n);
            // The distance moved is measured from the channel's positions instead of being assumed
            // to be n.
            return channel.position() - start;
        } catch (Throwable e) {
            UriFile.UriLogger logger = UriFile.loggers.get(file.uri);
            if (logger != null) {
                logger.log("skipping exception " + this + " => " + e);
            }
            closeStream();
            return -1;
        }
    }

}
