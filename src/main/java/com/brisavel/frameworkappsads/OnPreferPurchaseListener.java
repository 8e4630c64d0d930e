/*
 * Single-method callback; implementers react when onPreferPurchase is invoked.
 */
package com.brisavel.frameworkappsads;

public interface OnPreferPurchaseListener {
    public void onPreferPurchase();
}
