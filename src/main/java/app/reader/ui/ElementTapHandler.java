/*
 * Base for tap handlers that each react to one class of element in the reader's active view. A tap
 * point is hit-tested with a filter for that class, and a hit whose range passes accepts is handed
 * to onHit. hasElementAt runs the same hit test without acting on it.
 */
package app.reader.ui;

import android.graphics.Point;

import app.textposition.RangePosition;

import org.zenvovel.text.view.HitTarget;

public abstract class ElementTapHandler {
    protected final ReaderView owner;
    final Class type;

    protected ElementTapHandler(ReaderView owner, Class handledClass) {
        this.type = handledClass;
        this.owner = owner;
    }

    /**
     * By default any range of the handled class is accepted; subclasses can narrow this.
     */
    protected boolean accepts(RangePosition position) {
        return this.type.isInstance(position);
    }

    public final boolean hasElementAt(Point location) {
        return owner.activeView.findElementWithFilter(location.x, location.y, HitTarget.forTypes(this.type)) != null;
    }

    public final boolean handleTap(Point location) {
        return this.handle(owner.activeView.findElementWithFilter(location.x, location.y, HitTarget.forTypes(this.type)));
    }

    /**
     * Returns true only when onHit ran. A missing hit or a rejected range returns false, so the
     * caller can try other handlers.
     */
    public final boolean handle(HitTarget event) {
        if (event != null && this.accepts(event.range)) {
            this.onHit(event.range, event);
            return true;
        } else {
            return false;
        }
    }

    protected abstract void onHit(RangePosition element, HitTarget area);
}
