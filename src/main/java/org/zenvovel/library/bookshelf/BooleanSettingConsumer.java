/*
 * A Consumer that casts each value to Boolean and passes it, with its stored controller, to
 * BookshelfController.setPreferenceFlag.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Consumer;

public final class BooleanSettingConsumer implements Consumer {
	public final BookshelfController target;

	public BooleanSettingConsumer(BookshelfController controller) {
		this.target = controller;
	}

	@Override
	public final void accept(Object value) {
		BookshelfController.setPreferenceFlag(target, (Boolean) value);
	}
}
