// Stand-in for the Facebook Android SDK's DialogError: a sign-in that could not be shown or finished.
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
