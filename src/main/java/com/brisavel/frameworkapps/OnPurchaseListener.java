/*
 * Callbacks for a purchase's success, failure with a response code, or cancellation.
 */
package com.brisavel.frameworkapps;

public interface OnPurchaseListener {

	public void onPurchaseSuccess(String productId);
	public void onPurchaseFailure(String productId, int response);
	public void onPurchaseCancel(String productId);

}
