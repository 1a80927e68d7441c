package app.update;

// A manifest paired with an index.
final class IndexedItem {
    /**
     * A manifest and its index, both fixed at construction.
     */
    final UpdateManifest manifest;
    final int index;

    IndexedItem(UpdateManifest manifest, int i) {
        this.manifest = manifest;
        this.index = i;
    }
}
