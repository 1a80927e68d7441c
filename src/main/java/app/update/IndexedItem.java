package app.update;

// A manifest paired with an index.
final class IndexedItem {
    /**
     * A manifest and its index, both fixed at construction.
     */
    final PendingUpdate manifest;
    final int index;

    IndexedItem(PendingUpdate manifest, int i) {
        this.manifest = manifest;
        this.index = i;
    }
}
