/*
 * Cordova plugin that redirects web requests for a fixed set of local host names to files bundled
 * in the app's www assets folder.
 */
package com.valsavia.comicked;

import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class LocalAssets extends CordovaPlugin {
  public static final String TAG = "LocalAssets";

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    Log.v(TAG, "LocalAssets.initialize(...)");
    super.initialize(cordova, webView);
  }

  @Override
	public Uri remapUri(Uri uri) {
		String host = uri.getHost();
		String scheme = uri.getScheme();
		String path = uri.getPath();
				
		// Host, scheme and path must all match; any other URI goes to the default remapping.
		boolean isOurHost = "localhost".equals(host) || "localhost.webapp.example".equals(host) || "local.webapp.example".equals(host);
		boolean isHttp = "http".equals(scheme) || "https".equals(scheme);
		boolean isOurPath = (path != null && path.startsWith("/"));

		if (isOurHost && isHttp && isOurPath) {
			Uri newUri = Uri.parse("file:///android_asset/www" + path);
			Log.v(TAG, "Redirect " + uri + " -> " + newUri);
			return newUri;
		} else {
			return super.remapUri(uri);
		}
	}
}
