// Stand-in for Apache Cordova Android 3.5.1's CordovaActivity (no registry serves 3.5.1), written
// from this app's calls: reads res/xml/config.xml, makes the web view and its plugins, loads the
// start page behind the splash screen and hands the web view's load errors to the activity.
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CordovaActivity extends Activity implements CordovaInterface {
    public static String TAG = "CordovaActivity";

    private static final String ASSET_PATH = "/android_asset/";

    protected CordovaWebView appView;
    /** The SplashScreen drawable's id, set when loadUrl shows it. */
    protected int splashscreen = 0;
    protected Dialog splashDialog;

    private final Map<String, String> preferences = new HashMap<String, String>();
    private final Map<String, String> pluginClasses = new LinkedHashMap<String, String>();
    private final List<String> startupPlugins = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
        try {
            String feature = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = xml.getAttributeValue(null, "name");
                String value = xml.getAttributeValue(null, "value");
                if (xml.getName().equals("preference")) {
                    preferences.put(name.toLowerCase(Locale.ENGLISH), value);
                } else if (xml.getName().equals("feature")) {
                    feature = name;
                } else if (xml.getName().equals("param") && name.equals("android-package")) {
                    pluginClasses.put(feature, value);
                } else if (xml.getName().equals("param") && name.equals("onload") && "true".equals(value)) {
                    startupPlugins.add(feature);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot read config.xml", e);
        }
    }

    /** Makes and shows the web view, with the plugins that load at start. */
    public void init() {
        appView = makeWebView();
        appView.getSettings().setJavaScriptEnabled(true);
        appView.setWebViewClient(new CordovaWebViewClient());
        appView.pluginManager = new PluginManager(appView, this, pluginClasses, startupPlugins);
        appView.addJavascriptInterface(appView.pluginManager, "_cordovaNative");
        setContentView(appView);
    }

    protected CordovaWebView makeWebView() {
        return new CordovaWebView(this);
    }

    /**
     * Here loadUrl needs init() to have run, or appView is null; Cordova's loadUrl calls init()
     * itself when there is no web view yet.
     */
    public void loadUrl(String url) {
        String splash = preferences.get("splashscreen");
        if (splash != null) {
            splashscreen = getResources().getIdentifier(splash, "drawable", getPackageName());
            showSplashScreen(getIntegerProperty("SplashScreenDelay", 3000));
        }
        appView.loadUrl(url);
    }

    /** Shows the splash drawable until the page has loaded, for time ms at most. */
    protected void showSplashScreen(int time) {
        View splash = new View(this);
        splash.setBackgroundResource(splashscreen);
        splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        splashDialog.setContentView(splash);
        splashDialog.setCancelable(false);
        splashDialog.show();
        new Handler().postDelayed(this::removeSplashScreen, time);
    }

    public void removeSplashScreen() {
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.dismiss();
        }
        splashDialog = null;
    }

    /** A config.xml preference as a number (decimal, or hex after 0x), or the default. */
    public int getIntegerProperty(String name, int defaultValue) {
        String value = preferences.get(name.toLowerCase(Locale.ENGLISH));
        return value == null ? defaultValue : Long.decode(value).intValue();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void endActivity() {
        finish();
    }

    /** A failed load of the web view: logged, and the activity ends. */
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // This stub only logs and ends the activity, while Cordova's CordovaActivity loads the
        // errorUrl preference or shows an error dialog.
        Log.e(TAG, "Failed to load " + failingUrl + ": " + errorCode + " " + description);
        endActivity();
    }

    private class CordovaWebViewClient extends WebViewClient {

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            CordovaActivity.this.onReceivedError(errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            removeSplashScreen();
        }

        /** Answers a request that a plugin maps to file:///android_asset/ from the app's assets. */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = appView.pluginManager.remapUri(request.getUrl());
            if (uri == null || !"file".equals(uri.getScheme()) || !uri.getPath().startsWith(ASSET_PATH)) {
                return null;
            }
            String asset = uri.getPath().substring(ASSET_PATH.length());
            try {
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(asset), "UTF-8", getAssets().open(asset));
            } catch (IOException e) {
                Log.e(TAG, "No asset " + asset, e);
                return null;
            }
        }
    }
}
