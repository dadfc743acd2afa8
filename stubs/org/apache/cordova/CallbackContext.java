// Stand-in for Apache Cordova Android 3.5.1's CallbackContext (no registry serves 3.5.1), written
// from this app's calls: sends a plugin's result back to the page's cordova.exec callbacks.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
    private static final int STATUS_OK = 1;
    private static final int STATUS_ERROR = 9;

    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success(JSONObject message) {
        sendResult(true, STATUS_OK, message);
    }

    public void error(JSONObject message) {
        sendResult(false, STATUS_ERROR, message);
    }

    /** Sends the result on the web view's (UI) thread, from whichever thread the plugin answers. */
    private void sendResult(boolean success, int status, JSONObject message) {
        // Every call here reaches the page, while Cordova's CallbackContext ignores any result
        // after a finishing one.
        final String js = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + success + "," + status + ",[" + message + "],false);";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }
}
