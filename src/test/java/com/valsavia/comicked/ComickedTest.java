/*
 * Robolectric tests of the Comicked activity, each starting the app through StartApp.launch as a
 * launcher would. They call the web view's client directly (onPageFinished, onReceivedError,
 * shouldInterceptRequest) and move the main looper's clock forward to check the splash screen's
 * timing, the error dialogs and their buttons, and which URLs are answered from the app's assets.
 * Dialogs are read back through ShadowDialog and ShadowAlertDialog, so each check takes the latest
 * dialog right after the call that should show it.
 */
package com.valsavia.comicked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ComickedTest {

  private static final String START_URL = "http://localhost/touchapp/index.html#v=1.0&cordova=3.5.1";

  @Test
  public void launcherEnablesAndStartsComickedWhichLoadsTheStartUrl() throws Exception {
    Comicked comicked = StartApp.launch();

    // The launcher must have enabled Comicked, not only started it.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        comicked.getPackageManager().getComponentEnabledSetting(new ComponentName(comicked, Comicked.class)));
    assertEquals(START_URL, shadowOf(StartApp.webView(comicked)).getLastLoadedUrl());
  }

  @Test
  public void splashShowsUntilThePageHasLoadedOrAtMostForTheDelay() throws Exception {
    Comicked comicked = StartApp.launch();
    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    assertFalse(shadowOf(splash).isCancelable());
    // The splash dialog's content frame holds one root view whose background is the splash
    // drawable and whose first child is the spinner.
    ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(R.drawable.splash, shadowOf(root.getBackground()).getCreatedFromResId());
    ProgressBar spinner = (ProgressBar) root.getChildAt(0);
    assertTrue(spinner.isIndeterminate());
    // The spinner is 30 dp wide, turned into pixels and rounded to the nearest one: at density 1.5
    // that is (int) (45 + 0.5) = 45, and at 2.625 it is (int) (78.75 + 0.5) = 79.
    assertEquals((int) (30 * comicked.getResources().getDisplayMetrics().density + 0.5f), spinner.getLayoutParams().width);

    WebView webView = StartApp.webView(comicked);
    // Calling the client directly acts as the page finishing, and the splash must close then,
    // before its delay runs out.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, START_URL);
    assertFalse(splash.isShowing());
    // Letting 10 s pass runs any timer left from the first splash before the next one shows, so
    // the checks below time only the new splash.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

    comicked.loadDefaultUrl();
    Dialog next = ShadowDialog.getLatestDialog();
    // No page-finished call comes for this load, so only the delay can close it: still showing at
    // 9999 ms and gone at 10000 ms pins the delay to exactly 10 seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
    assertTrue(next.isShowing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertFalse(next.isShowing());
  }

  @Test
  public void loadErrorHidesTheWebViewAndOffersRetryOrClose() throws Exception {
    Comicked comicked = StartApp.launch();
    WebView webView = StartApp.webView(comicked);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // These four codes count as being offline and get the "Connection failed" dialog; any other
    // code, such as ERROR_FILE_NOT_FOUND below, gets the generic one.
    int[] offline = {WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP,
        WebViewClient.ERROR_TOO_MANY_REQUESTS};
    for (int errorCode : offline) {
      assertEquals("Connection failed", shadowOf(failLoad(webView, client, errorCode)).getTitle());
    }
    AlertDialog generic = failLoad(webView, client, WebViewClient.ERROR_FILE_NOT_FOUND);
    assertEquals("Oooops!", shadowOf(generic).getTitle());
    assertEquals(View.GONE, webView.getVisibility());
    assertFalse(shadowOf(generic).isCancelable());

    // The positive button retries by loading the start URL again, and the activity stays open.
    generic.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
    assertFalse(comicked.isFinishing());

    // The negative button of an error dialog ends the activity.
    failLoad(webView, client, WebViewClient.ERROR_CONNECT).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(comicked.isFinishing());
  }

  private static AlertDialog failLoad(WebView webView, WebViewClient client, int errorCode) {
    // Loading another page first means that a retry shows up as a new load of START_URL and not as
    // the URL left from an earlier load.
    webView.loadUrl("http://localhost/touchapp/next.html");
    client.onReceivedError(webView, errorCode, "failed", "http://localhost/touchapp/next.html");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  @Test
  public void localHostsAreAnsweredFromTheAssetsAndOtherUrisKeepTheDefaultMapping() throws Exception {
    Comicked comicked = StartApp.launch();
    WebView webView = StartApp.webView(comicked);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    String index = read(comicked.getAssets().open("www/touchapp/index.html"));
    // Plain localhost and both webapp.example hosts, over http or https, all map to the same
    // asset, which is served as text/html.
    for (String url : new String[] {START_URL, "https://localhost.webapp.example/touchapp/index.html",
        "http://local.webapp.example/touchapp/index.html"}) {
      WebResourceResponse response = client.shouldInterceptRequest(webView, request(url));
      assertEquals("text/html", response.getMimeType());
      assertEquals(index, read(response.getData()));
    }
    // Another host, or localhost over ftp, is not intercepted: null leaves the request to the web
    // view.
    for (String url : new String[] {"http://example.com/touchapp/index.html", "ftp://localhost/touchapp/index.html"}) {
      assertNull(client.shouldInterceptRequest(webView, request(url)));
    }
  }

  private static WebResourceRequest request(String url) {
    // Every method of this proxy returns the parsed Uri, so it fits only code that calls nothing
    // but getUrl on it.
    return (WebResourceRequest) Proxy.newProxyInstance(ComickedTest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }

  private static String read(InputStream in) throws IOException {
    // Reads the whole stream, so the asset and the response are compared in full as UTF-8 text.
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }
}
