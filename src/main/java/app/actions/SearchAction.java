package app.actions;

/**
 * Opens the search field in the reader's toolbar.
 */
class SearchAction extends Action {
    SearchAction(ReaderActivityBase readerActivityBase) {
        super(readerActivityBase);
    }

    @Override
    public boolean isEnabled() {
        return this.owner.hasSearchView();
    }

    @Override
    protected void run(Object... args) {
        this.owner.startSearch();
    }
}
