package textwidget;

import actions.Handler;

/**
 * A handler of the messages of one class sent to a reader widget.
 */
public abstract class MessageHandler extends Handler {
	protected MessageHandler(BaseWidget target, Class type) {
		super(target, type);
	}
}
