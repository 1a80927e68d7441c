package actions;

import model.Message;

import textwidget.BaseWidget;

/**
 * A handler of the messages sent to one reader widget. This base takes every message; subclasses
 * may narrow the class they take.
 */
public abstract class Handler {
	protected final BaseWidget target;
	private final Class type;

	protected Handler(BaseWidget target) {
		this(target, Message.class);
	}

	protected Handler(BaseWidget target, Class type) {
		this.target = target;
		this.type = type;
	}

	public boolean accepts(Message message) {
		return type.isInstance(message);
	}

	/**
	 * Runs onMessage when the message is of the handled class; returns whether it did.
	 */
	public final boolean handle(Message message, Message.Envelope envelope) {
		if (message == null || !accepts(message)) {
			return false;
		}
		onMessage(message, envelope);
		return true;
	}

	protected abstract void onMessage(Message message, Message.Envelope envelope);
}
