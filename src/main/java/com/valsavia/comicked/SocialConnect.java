package com.valsavia.comicked;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin's main entry point.
 */
public class SocialConnect extends CordovaPlugin {

	public static final String TAG = "SocialConnect";

	private static final String FACEBOOK_DOWNLOAD_DIALOG_TITLE = "Facebook not installed?";
	private static final String FACEBOOK_DOWNLOAD_DIALOG_MESSAGE =
			"You need the Facebook app to share stuff from Comicked. Would you like get it from Google Play?";
	private static final String FACEBOOK_DOWNLOAD_DIALOG_YES = "Yes";
	private static final String FACEBOOK_DOWNLOAD_DIALOG_NO = "No";

	private static final Uri FACEBOOK_APP_MARKET_URI = Uri.parse("market://details?id=com.facebook.katana");

	/** Plugin callback context */
	private CallbackContext currentCallbackContext;

	@Override
	public boolean execute(final String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
		// Returning false for any other action tells Cordova the action is not handled by this
		// plugin.
		boolean rv = false;

		if (action.equals("shareURLToFacebookWithDialog")) {
			final String shareURL = args.getString(0);
			// The context is kept in a field because the share result arrives later through
			// FacebookCallback, not through this call. Each new share replaces any earlier pending
			// context.
			currentCallbackContext = callbackContext;
			// Cordova calls execute on the web view's bridge thread; the dialogs need the UI thread.
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					shareURLToFacebookWithDialog(shareURL, callbackContext);
				}
			});
			rv = true;
		}

		return rv;
	}

	/**
	 * Prepares a share request for an URL in Facebook and presents a ShareDialog.
	 * <p>
	 * Since the Facebook Android app is required, a dialog is presented to the user requesting
	 * permission to open the Google Play Facebook app page.
	 *
	 * @param shareURL the URL to be shared
	 */
	public void shareURLToFacebookWithDialog(String shareURL, CallbackContext context) {
		// The cast requires the host activity to be Comicked, which supplies the UI helper. Any
		// other activity throws ClassCastException.
		Comicked activity = (Comicked) this.cordova.getActivity();
		// The share dialog needs the Facebook app
		if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			this.presentFacebookAppShareDialogWithLink(activity, shareURL, context);
		}
		else {
			Log.i(TAG, "Facebook app not installed. Asking user to install it...");
			// Without the app the user is asked about installing it, and the call is rejected once
			// either button is pressed.
			this.presentFacebookDownloadDialog(activity, context);
		}
	}

	/**
	 * Shares a link to Facebook using the SHARE_DIALOG mode of operation (meaning shared using the
	 * Facebook app)
	 *
	 * @param activity the Comicked activity
	 * @param link the link to be shared
	 * @param context the plugin call context used to create the promise
	 */
	private void presentFacebookAppShareDialogWithLink(Comicked activity, String link, CallbackContext context) {
		FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(activity);
		builder.setLink(link);
		FacebookDialog dialog = builder.build();
		UiLifecycleHelper uiHelper = activity.getUiHelper();
		FacebookDialog.PendingCall request = dialog.present();
		// Tracking the pending call lets the activity's lifecycle helper route the Facebook app's
		// result back to this request.
		uiHelper.trackPendingDialogCall(request);
	}

	private void presentFacebookDownloadDialog(Comicked activity, CallbackContext context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(FACEBOOK_DOWNLOAD_DIALOG_TITLE);
		builder.setMessage(FACEBOOK_DOWNLOAD_DIALOG_MESSAGE);
		DialogInterface.OnClickListener onClickListener = new FacebookDownloadDialogClickHandler(activity, context);
		builder.setPositiveButton(FACEBOOK_DOWNLOAD_DIALOG_YES, onClickListener);
		builder.setNegativeButton(FACEBOOK_DOWNLOAD_DIALOG_NO, onClickListener);
		builder.create().show();
	}

	/**
	 * Gets a new instance of a Facebook callback to the activity lifecycle.
	 */
	public FacebookDialog.Callback getFacebookCallback() {
		// Every instance reads and clears the same currentCallbackContext field, so all of them
		// act on the one pending share.
		return new FacebookCallback();
	}

	/**
	 * Used to create the promise resolution when the User succesfully shares content.
	 * <p>
	 * In this case, only shares to Facebook will be fired
	 *
	 * @param context the plugin call context used to create the promise
	 * @param method share method used (appswitch for the Facebook app)
	 * @param postID the ID of the posted content at Facebook
	 */
	private static void resolveCallback(CallbackContext context, String method, String postID) {
		// Build the result object
		Log.i(TAG, "Successfully shared the link to Facebook with post ID " + postID);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("service", "facebook");
		map.put("method", method);
		map.put("post", postID);
		// Resolve the promise
		context.success(new JSONObject(map));
	}

	/**
	 * Used to create the promise resolution when the User cancels the request
	 */
	private static void cancelCallback(CallbackContext context, String errorMessage, String method) {
		Log.i(TAG, "Cancelled the sharing to Facebook!");
		// Build the result object
		Map<String, Object> map = new HashMap<String, Object>();
		// The "cancelled" flag tells a user cancel apart from real errors, which carry only
		// "message", since both reject through context.error.
		map.put("cancelled", true);
		map.put("method", method);
		map.put("message", "Sharing was cancelled.");
		// Reject the promise
		context.error(new JSONObject(map));
	}

	/**
	 * Used to reject the promise when there is an error in the dialog presentation or response.
	 *
	 * @param errorMessage the error description sent back to the caller
	 */
	private static void rejectCallback(CallbackContext context, String errorMessage) {
		Log.e(TAG, String.format("Failed to share the link to Facebook: %s", errorMessage));
		// Build the result object
		Map<String, String> map = new HashMap<String, String>();
		map.put("message", errorMessage);
		context.error(new JSONObject(map));
	}

	/** Used to handle interactions with support dialogs of the Facebook app */
	private final class FacebookCallback implements FacebookDialog.Callback {

		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			// The null check and the reset to null mean each stored context is answered at most
			// once, even if another result is reported later.
			if (currentCallbackContext != null) {
				rejectCallback(currentCallbackContext, error.getMessage());
				currentCallbackContext = null;
			}
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			if (currentCallbackContext != null) {
				String completeVerb = FacebookDialog.getNativeDialogCompletionGesture(data);
				// Only a "cancel" gesture, in any letter case, counts as a cancel. Any other
				// gesture, including none, is reported as a successful post.
				if ("cancel".equalsIgnoreCase(completeVerb)) {
					cancelCallback(currentCallbackContext, "Sharing was cancelled.", "appswitch");
				}
				else {
					String postID = FacebookDialog.getNativeDialogPostId(data);
					resolveCallback(currentCallbackContext, "appswitch", postID);
				}
				currentCallbackContext = null;
			}
		}

	}

	/**
	 * Used to handle user interactions with the Facebook download dialog
	 */
	private final class FacebookDownloadDialogClickHandler implements DialogInterface.OnClickListener {

		private final Comicked activity;
		private final CallbackContext context;

		/**
		 * Instance constructor
		 *
		 * @param activity activity that is hosting the dialogs
		 * @param context the plugin call context
		 */
		private FacebookDownloadDialogClickHandler(Comicked activity, CallbackContext context) {
			this.activity = activity;
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The promise is rejected before the button is checked, so Yes and No both end the
			// call with this error. Opening the store never resolves it.
			rejectCallback(context, "Facebook app is not installed");
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Log.d(TAG, "Opening the Facebook app page on Google Play..");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(FACEBOOK_APP_MARKET_URI);
				// Starting the store intent throws when no app handles the market URI. The
				// exception is only logged, because the promise was already rejected above.
				try {
					activity.startActivity(intent);
				}
				catch (ActivityNotFoundException exception) {
					Log.e(TAG, "Could not open Google Play", exception);
				}
			}
		}

	}

}
