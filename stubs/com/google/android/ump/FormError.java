// Stand-in for the User Messaging Platform SDK (not served by any registry): a consent error; the local form never fails, so none is made.
package com.google.android.ump;

public final class FormError {
    private FormError() {
    }
}
