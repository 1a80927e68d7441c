/*
 * Declares a static dialog entry point that takes a purchase listener, two texts, and the
 * operation status, checkout mode and checkout state.
 */
package org.zenvovel.library.bookshelf;

public abstract class BookshelfDialogs {
	public static void showDialog(
		PurchaseStatusPoller.PurchaseListener listener,
		String firstText,
		String secondText,
		PurchaseStore.OperationStatus status,
		PurchaseStore.CheckoutMode mode,
		PurchaseStore.CheckoutState state) {
	}
}
