/*
 * Hosts a Cordova web view that loads a web app from the host in the app_host string resource,
 * tagging the URL with the app version. Lifecycle callbacks and activity results are also
 * forwarded to a UiLifecycleHelper, and results carry the callback taken from the SocialConnect
 * plugin. Network failures hide the web view and offer Retry, which reloads the start URL, or
 * Close. The splash screen is a full-window dialog with a centered spinner that removes itself
 * after a delay.
 */
package com.valsavia.comicked;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class Comicked extends CordovaActivity  { 
	
	private static final int APP_CACHE_MAX_SIZE = 50 * 1024 * 1024; // 50 MB

	private static final String REMOTE_APP_INDEX_PATH = "/touchapp/index.html";
	
	/**
	 * Created in onCreate and used by every lifecycle override below without a null check, so it
	 * must exist before any of them runs.
	 */
	private UiLifecycleHelper uiHelper;
	
	public UiLifecycleHelper getUiHelper() {
		return uiHelper;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// The helper is built and given the saved state before the web view is initialised and the
		// first page loads.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
    	
        super.init();
        loadDefaultUrl(); 
    }  
    
    public void loadDefaultUrl() {
        PackageManager pm = this.getPackageManager();
        String packageName = this.getPackageName();
        String appVersion;
        try {
	        PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
	        appVersion = pInfo.versionName;
        } catch (NameNotFoundException e) {
			Log.wtf(TAG, "App could not find its package info", e);
			// With no package info the tag reads "#v=&cordova=3.5.1" rather than failing the load.
			appVersion = "";
		}

        // With versionName "1.2" the fragment is "#v=1.2&cordova=3.5.1"; it goes after the path,
        // so the page reads it on the client side.
        String hash = "#v=" + appVersion + "&cordova=3.5.1";
        String startUrl = this.getRemoteAppHost() + REMOTE_APP_INDEX_PATH + hash;
        loadUrl(startUrl);		
	}
      
    /**
     * Returns full host URL with port number, but without path.
     */
    protected String getRemoteAppHost() {
    	return getString(R.string.app_host);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

		String pluginName = SocialConnect.class.getSimpleName();
    	// The plugin is looked up under its simple class name, so it must be registered as
    	// "SocialConnect" for the callback to be found.
    	CordovaPlugin plugin = appView.pluginManager.getPlugin(pluginName);
    	FacebookDialog.Callback fbCallback = null;
    	if (plugin instanceof SocialConnect) {
    		fbCallback = ((SocialConnect) plugin).getFacebookCallback();
    	} else {
    		Log.wtf(TAG, "Plugin " + pluginName + " was not found from the plugin manager!");
    	}

    	// The result is forwarded even when the plugin was missing, with a null callback in that
    	// case.
    	uiHelper.onActivityResult(requestCode, resultCode, data, fbCallback);
    }    
    
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }
     
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }
    
    @Override
    public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
    	String title;
    	String message;
    	// The four network-level codes get the connection message, and any other code gets the
    	// generic one.
    	switch (errorCode) {
    	case WebViewClient.ERROR_TOO_MANY_REQUESTS:
    	case WebViewClient.ERROR_TIMEOUT:
    	case WebViewClient.ERROR_CONNECT:
    	case WebViewClient.ERROR_HOST_LOOKUP:
        	title = "Connection failed";
        	message = "Did somebody break the Internet or is your device offline? Please, check your connection and try again!";
         	break;
    	default:
        	title = "Oooops!";
    		message = "Somebody broke the Internet. We are searching for guilties. Please, try again later!";
        	break;
    	}
    	
    	// The dialog and view changes must happen on the UI thread, which the error callback may
    	// not be on.
    	this.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			// Hiding the web view keeps the failed page from showing behind the dialog.
    			Comicked.this.appView.setVisibility(View.GONE);
    	        try {
    	        	AlertDialog.Builder dlg = new AlertDialog.Builder(Comicked.this);
    	        	dlg.setMessage(message);
    	        	dlg.setTitle(title);
    	        	// With no cancel, the user has to pick Retry or Close.
    	        	dlg.setCancelable(false);
    	        	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() { 
    	                @Override
						public void onClick(DialogInterface dialog, int which) {
    	                	dialog.dismiss();
    	                    // One listener serves both buttons: Retry reloads the start URL, not
    	                    // failingUrl, and Close ends the activity.
    	                    if (which == DialogInterface.BUTTON_POSITIVE) {
    	                   	   loadDefaultUrl();
    	                    } else {
    	                       endActivity();
    	                    }
    	                }
    	        	};
    	        	dlg.setPositiveButton("Retry", onClickListener);
    	        	dlg.setNegativeButton("Close", onClickListener);
    	        	dlg.show();
    	        } catch (Exception e) {
    	           // If the dialog cannot be built or shown, the activity just closes.
    	           finish();
    	        }
    		}
    	});
    }
    
    @Override
    protected CordovaWebView makeWebView() {
        CordovaWebView cwv = super.makeWebView();
        // Caps the web view's application cache at 52,428,800 bytes.
        cwv.getSettings().setAppCacheMaxSize(APP_CACHE_MAX_SIZE);
        return cwv;
    }
    
    /**
     * Shows the splash screen over the full Activity, with a fixed-size spinner.
     * 
     * @see CordovaActivity#showSplashScreen(int)
     */
    @Override
    protected void showSplashScreen(final int time) {
    	// Copies the splash resource id into a final local so the runnable can read it.
    	final int splashscreen = this.splashscreen;
    	// Run on UI thread
    	Runnable runnable = new Runnable() {
    	    public void run() {
    	    	// Create dialog in new style
    			if (splashDialog != null) {
    				// Dismissing an earlier splash dialog keeps only one on screen.
    				splashDialog.dismiss();
    			}

    	        Display display = getWindowManager().getDefaultDisplay();
    	        LinearLayout root = new LinearLayout(getActivity());
    	        root.setMinimumHeight(display.getHeight());
    	        root.setMinimumWidth(display.getWidth());
    	        root.setOrientation(LinearLayout.VERTICAL);
    	        root.setBackgroundColor(getIntegerProperty("backgroundColor", Color.BLACK));
    	        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0F));
    	        root.setBackgroundResource(splashscreen);
    	        
    	        float screenDensity = getResources().getDisplayMetrics().density;
    	        // Converts 30 dp to pixels rounded to nearest: density 2.0 gives 60 px, and 1.5
    	        // gives 45 px.
    	        int size = (int) (30f * screenDensity + 0.5f);
    	        
                ProgressBar progress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
                progress.setIndeterminate(true);
				root.setGravity(Gravity.CENTER);
                root.addView(progress, size, size);

    	        splashDialog = new Dialog(Comicked.this, android.R.style.Theme_Translucent_NoTitleBar);
    	        
                // Check to see if the splash screen should be full screen
                if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                
                splashDialog.setContentView(root);
    	        splashDialog.setCancelable(false);
    	        splashDialog.show();
    	        
    	        // Set Runnable to remove splash screen just in case
    			final Handler handler = new Handler();
    			// Removes the splash after time milliseconds even if nothing else does.
    			handler.postDelayed(new Runnable() {
    				public void run() {
    					removeSplashScreen();
    				}
    			}, time);
    	    }
    	};

    	this.runOnUiThread(runnable);
    }
}
