package com.valsavia.comicked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.internal.NativeProtocol;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SocialConnectTest {

  private Comicked comicked;
  private CordovaWebView webView;

  @Before
  public void startTheApp() throws Exception {
    comicked = StartApp.launch();
    // The cast holds because the activity's web view is a CordovaWebView placed first in the
    // content frame.
    webView = (CordovaWebView) StartApp.webView(comicked);
  }

  @Test
  public void withoutTheFacebookAppBothAnswersRejectAndYesOpensTheStore() throws Exception {
    // Answering no rejects the call and starts nothing.
    share("1").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertEquals("Facebook app is not installed", sentToPage("1", false).getString("message"));
    assertNull(shadowOf(comicked).getNextStartedActivity());

    AlertDialog dialog = share("2");
    assertEquals("Facebook not installed?", shadowOf(dialog).getTitle());
    // Answering yes also rejects the call, and it opens the Facebook app's store page.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("Facebook app is not installed", sentToPage("2", false).getString("message"));
    Intent store = shadowOf(comicked).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals(Uri.parse("market://details?id=com.facebook.katana"), store.getData());
  }

  @Test
  public void withTheFacebookAppItsResultSettlesTheShare() throws Exception {
    installFacebookAppStandIn();

    // A post gesture with a postId resolves the call with that post id and the appswitch method.
    Bundle posted = new Bundle();
    posted.putString("completionGesture", "post");
    posted.putString("postId", "123_456");
    share("1");
    facebookAppAnswers(posted, null);
    JSONObject resolved = sentToPage("1", true);
    assertEquals("facebook", resolved.getString("service"));
    assertEquals("appswitch", resolved.getString("method"));
    assertEquals("123_456", resolved.getString("post"));

    Bundle cancelled = new Bundle();
    // The cancel gesture rejects the call with cancelled set and a fixed message.
    cancelled.putString("completionGesture", "cancel");
    share("2");
    facebookAppAnswers(cancelled, null);
    JSONObject rejected = sentToPage("2", false);
    assertTrue(rejected.getBoolean("cancelled"));
    assertEquals("appswitch", rejected.getString("method"));
    assertEquals("Sharing was cancelled.", rejected.getString("message"));

    Bundle error = new Bundle();
    error.putString("error_description", "Could not post");
    share("3");
    // An error bundle in the bridge args rejects the call with its error_description as the
    // message, even though the results are empty.
    facebookAppAnswers(new Bundle(), error);
    assertEquals("Could not post", sentToPage("3", false).getString("message"));
  }

  @Test
  public void anyOtherActionIsAnErrorForThePage() throws Exception {
    // An action other than the Facebook share, here a Twitter one, must end in an error callback;
    // only the failure itself is checked.
    exec("shareURLToTwitter", "1");
    sentToPage("1", false);
  }

  /** The page's cordova.exec of SocialConnect.shareURLToFacebookWithDialog; returns the dialog that it shows. */
  private AlertDialog share(String callbackId) throws InterruptedException {
    exec("shareURLToFacebookWithDialog", callbackId);
    // The plugin's dialog is shown through the main looper, so the looper is idled before the
    // latest alert dialog is read.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The page's cordova.exec of a SocialConnect action, which reaches the plugin on the web view's bridge thread. */
  private void exec(String action, String callbackId) throws InterruptedException {
    // The call runs on its own thread, as a JavaScript interface call would, and join waits until
    // exec returns; the arguments are a one-element array holding the URL to share.
    Thread bridge = new Thread(() -> webView.pluginManager.exec("SocialConnect", action, callbackId, "[\"http://example.com/comic\"]"));
    bridge.start();
    bridge.join();
  }

  /** The result that the call sent back to the page through the web view. */
  private JSONObject sentToPage(String callbackId, boolean success) throws Exception {
    // Results reach the web view through a post to the main looper, so it is idled first; the last
    // evaluated script is then the newest result.
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(js, js.startsWith("cordova.callbackFromNative(\"" + callbackId + "\"," + success + ","));
    // The message sits in a one-element array:
    // cordova.callbackFromNative("1",false,9,[{"message":"m"}],false); yields [{"message":"m"}]
    // and then {"message":"m"}.
    return new JSONArray(js.substring(js.indexOf('['), js.lastIndexOf(']') + 1)).getJSONObject(0);
  }

  /**
   * The Facebook app is a host program on the device: this stand-in tells the SDK the protocol
   * versions that it speaks and takes its platform activity. The SDK trusts an unsigned app on a
   * generic device when the calling app is debuggable.
   */
  private void installFacebookAppStandIn() throws Exception {
    ShadowBuild.setBrand("generic");
    comicked.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    ComponentName platformActivity = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyActivity");
    // Registering the activity with a filter for the platform action and the default category lets
    // the SDK resolve its share intent to com.facebook.katana.
    shadowOf(comicked.getPackageManager()).addActivityIfNotPresent(platformActivity);
    IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(comicked.getPackageManager()).addIntentFilterForActivity(platformActivity, filter);
    // The provider answers any query with the two protocol versions, so the SDK sees an app that
    // speaks both; the other methods give fixed empty answers.
    ShadowContentResolver.registerProviderInternal("com.facebook.katana.provider.PlatformProvider", new ContentProvider() {
      @Override public boolean onCreate() { return true; }
      @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        MatrixCursor versions = new MatrixCursor(new String[] {"version"});
        versions.addRow(new Object[] {NativeProtocol.PROTOCOL_VERSION_20130618});
        versions.addRow(new Object[] {NativeProtocol.PROTOCOL_VERSION_20141218});
        return versions;
      }
      @Override public String getType(Uri uri) { return null; }
      @Override public Uri insert(Uri uri, ContentValues values) { return null; }
      @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
      @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    });
  }

  /** The stand-in Facebook app ends the share that it was started for, with results or an error. */
  private void facebookAppAnswers(Bundle results, Bundle error) {
    // The share request is the next intent that the activity started, and it must go to the
    // Facebook package.
    Intent request = shadowOf(comicked).getNextStartedActivity();
    assertEquals("com.facebook.katana", request.getPackage());
    // The request's own bridge args go back in the result, so it refers to the same call; an error
    // is placed inside them.
    Bundle bridgeArgs = request.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS);
    if (error != null) {
      bridgeArgs.putBundle(NativeProtocol.BRIDGE_ARG_ERROR_BUNDLE, error);
    }
    // The protocol version repeats the request's, or 0 if the request had none.
    Intent result = new Intent()
        .putExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, request.getIntExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, 0))
        .putExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS, bridgeArgs)
        .putExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, results);
    // receiveResult hands the result to the activity as if the started activity had finished with
    // RESULT_OK.
    shadowOf(comicked).receiveResult(request, Activity.RESULT_OK, result);
  }
}
