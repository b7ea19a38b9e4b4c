// Stand-in for the Adjust SDK (an analytics service, not served here): the deferred deep link listener.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
