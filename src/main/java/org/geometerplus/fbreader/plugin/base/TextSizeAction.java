package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;

// Zooms the plugin view by a fixed factor; enabled only while the view can zoom by it.
class TextSizeAction extends Action {
    private final float scale;

    /**
     * scale goes unchanged to both canZoom and zoomAt, so the check and the zoom use the same
     * factor.
     */
    TextSizeAction(BasePluginActivity owner, float scale) {
        super(owner);
        this.scale = scale;
    }

    @Override
    public boolean isEnabled() {
        return ((BasePluginActivity) owner).getReaderView().canZoom(scale);
    }

    @Override
    protected void run(Object... params) {
        ((BasePluginActivity) owner).getReaderView().zoomAt(scale);
    }
}
