package animation;

import org.zenvovel.widget.AnimationProvider;
import org.zenvovel.widget.AnimationType;
import org.zenvovel.widget.PageAnimator;
import org.zenvovel.widget.PageView;
import org.zenvovel.widget.ReaderWidget;

/**
 * Makes the page-turn animation of a reader view for the chosen AnimationType.
 */
public abstract class AnimationFactory {
	public static AnimationProvider create(PageView view, AnimationType type) {
		return new TextPageAnimation(view, type);
	}

	public static PageAnimator create(ReaderWidget widget, AnimationType type) {
		return new WidgetPageAnimation(widget, type);
	}
}
