/*
 * Abstract closeable handle whose subclasses implement close, attach and count; isAvailable and
 * isReady default to true.
 */
package org.zenvovel.library.bookshelf;

abstract class ResourceHandle implements AutoCloseable {
    boolean isAvailable() {
        return true;
    }

    boolean isReady() {
        return true;
    }

    @Override
    public abstract void close();

    abstract void attach(Shelf.ShelfVisitor v);

    abstract int count();
}
