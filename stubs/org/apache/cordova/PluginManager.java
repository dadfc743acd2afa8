// Stand-in for Apache Cordova Android 3.5.1's PluginManager (no registry serves 3.5.1), written
// from this app's calls: makes the plugins that config.xml names and runs the page's calls on them.
package org.apache.cordova;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager {
    private static final String TAG = "PluginManager";

    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    private final Map<String, String> pluginClasses;
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();

    PluginManager(CordovaWebView webView, CordovaInterface cordova, Map<String, String> pluginClasses,
            Iterable<String> startupPlugins) {
        this.webView = webView;
        this.cordova = cordova;
        this.pluginClasses = pluginClasses;
        for (String service : startupPlugins) {
            getPlugin(service);
        }
    }

    /** The plugin of a config.xml feature, made and initialized on first use; null if none. */
    public CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null && pluginClasses.containsKey(service)) {
            try {
                plugin = (CordovaPlugin) Class.forName(pluginClasses.get(service)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "Cannot make the plugin " + service, e);
                return null;
            }
            plugin.initialize(cordova, webView);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    /** The first non-null mapping of the plugins made so far, or null. */
    public Uri remapUri(Uri uri) {
        for (CordovaPlugin plugin : plugins.values()) {
            Uri remapped = plugin.remapUri(uri);
            if (remapped != null) {
                return remapped;
            }
        }
        return null;
    }

    /** The page's cordova.exec: runs the action on the calling (bridge) thread and reports one that no plugin handles. */
    @JavascriptInterface
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = getPlugin(service);
        String error = "Invalid action: " + service + "." + action;
        try {
            if (plugin != null && plugin.execute(action, new CordovaArgs(new JSONArray(rawArgs)), callbackContext)) {
                return;
            }
        } catch (JSONException e) {
            error = e.getMessage();
        }
        // Every failure here is status 9 with a message object, while Cordova's PluginManager
        // answers a missing plugin, an unknown action and bad arguments each with its own status.
        callbackContext.error(new JSONObject(Collections.singletonMap("message", error)));
    }
}
