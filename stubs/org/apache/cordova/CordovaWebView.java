// Stand-in for Apache Cordova Android 3.5.1's CordovaWebView (no registry serves 3.5.1), written
// from this app's calls: the web view that holds the app's plugins.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
    public PluginManager pluginManager;

    public CordovaWebView(Context context) {
        super(context);
    }
}
