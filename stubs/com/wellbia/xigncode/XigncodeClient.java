// Stand-in for the anti-cheat client. Its initialize checks a licence with the vendor; no licence
// can be checked here, so it always refuses, and the client then works as one that failed to start.
package com.wellbia.xigncode;

import android.app.Activity;

public class XigncodeClient {
    /** Nonzero result of an initialize whose licence was refused. */
    public static final int E_LICENSE_REFUSED = 0xE0010001;

    private static final XigncodeClient sInstance = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return sInstance;
    }

    public int initialize(Activity activity, String licenseKey, String param, XigncodeClientSystem.Callback callback) {
        return E_LICENSE_REFUSED;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void cleanup() {
    }

    /** A client that failed to initialise has no session, so it makes no cookie. */
    public String getCookie2(String seed) {
        return "";
    }
}
