/*
 * A Consumer that casts each value to String and passes it, with its stored controller, to
 * BookshelfController.saveQuery.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Consumer;

public final class StringSettingConsumer implements Consumer {
	public final BookshelfController target;

	public StringSettingConsumer(BookshelfController controller) {
		this.target = controller;
	}

	@Override
	public final void accept(Object value) {
		BookshelfController.saveQuery(target, (String) value);
	}
}
