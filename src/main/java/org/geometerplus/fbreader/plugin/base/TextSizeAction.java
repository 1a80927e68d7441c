package org.geometerplus.fbreader.plugin.base;

import reader.ReaderAction;

// Zooms the plugin view by a fixed factor; enabled only while the view can zoom by it.
class TextSizeAction extends ReaderAction {
    private final float scale;

    /**
     * scale goes unchanged to both canZoom and zoomAt, so the check and the zoom use the same
     * factor.
     */
    TextSizeAction(PluginActivity activity, float scale) {
        super(activity);
        this.scale = scale;
    }

    @Override
    public boolean isEnabled() {
        return ((PluginActivity) activity).getPluginView().canZoom(scale);
    }

    @Override
    protected void run(Object... params) {
        ((PluginActivity) activity).getPluginView().zoomAt(scale);
    }
}
