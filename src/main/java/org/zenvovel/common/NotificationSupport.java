/*
 * Provides a channel-preparation hook whose body is empty, so calling it has no effect.
 */
package org.zenvovel.common;

public abstract class NotificationSupport {
	public static void prepareChannels() {
	}
}
