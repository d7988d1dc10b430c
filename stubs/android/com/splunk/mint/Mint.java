// Stand-in for Splunk Mint (com.splunk.mint:mint), the crash-report service. Not rebuilt:
// it only has the one call the app makes (Login.onCreate), and it does nothing.
package com.splunk.mint;

import android.app.Application;

public class Mint {
    public static void initAndStartSession(Application application, String apiKey) {
    }
}
