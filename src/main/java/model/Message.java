package model;

/**
 * A message sent to the handlers of a reader widget. Each handler takes the messages of one
 * class; the envelope tells where on the page the message came from.
 */
public abstract class Message {
	/**
	 * Delivery data of a message: the page point it was raised at, or null when it did not come
	 * from a touch.
	 */
	public static final class Envelope {
		public final android.graphics.Point point;

		public Envelope(android.graphics.Point point) {
			this.point = point;
		}
	}
}
