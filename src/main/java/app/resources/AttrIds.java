package app.resources;

import app.zalnemex.R;

/**
 * Theme attribute ids: the app's own (icon and search colours) and the Material ones it reads.
 */
public abstract class AttrIds {
    public static int toolbarIconColor = R.attr.toolbarIconColor;
    public static int navigationIconColor = R.attr.navigationIconColor;
    public static int searchTextColor = R.attr.searchTextColor;
    public static int sliderStyle = R.attr.sliderStyle;
    public static int textAppearanceLineHeightEnabled = R.attr.textAppearanceLineHeightEnabled;
}
