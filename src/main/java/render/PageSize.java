package render;

/**
 * Size of a document page as its document reports it: pixels at the display density for PDF,
 * the page's own pixels for DjVu. Float, so that scale factors computed from it keep fractions.
 */
public final class PageSize {
    public final float width;
    public final float height;

    public PageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
