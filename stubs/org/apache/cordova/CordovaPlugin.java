// Stand-in for Apache Cordova Android 3.5.1's CordovaPlugin (no registry serves 3.5.1), written
// from this app's calls: the base class of a plugin that config.xml names.
package org.apache.cordova;

import android.net.Uri;

import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /** Runs an action of the page's cordova.exec; false when the plugin has no such action. */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** Maps a URI that the web view requests to another one, or null to keep the default mapping. */
    public Uri remapUri(Uri uri) {
        return null;
    }
}
