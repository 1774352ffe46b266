// Stand-in for the Tapjoy SDK's TapjoyConnect: no ad network is reached; the app only gets its instance.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
    private static TapjoyConnect instance;

    public static synchronized TapjoyConnect getTapjoyConnectInstance(Context context) {
        if (instance == null) {
            instance = new TapjoyConnect();
        }
        return instance;
    }
}
