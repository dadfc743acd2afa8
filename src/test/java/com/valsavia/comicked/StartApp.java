/*
 * Runs the app as a launcher would. It resolves the package's launch intent, builds that activity
 * through its full setup, takes the intent that activity started and builds that one too, printing
 * each step. The start test is the runnable entry, and launch and webView are shared with the
 * other tests.
 */
package com.valsavia.comicked;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The README's start command: launches the app in Robolectric as a device's launcher does and
 * prints what it did. The tests start the app through {@link #launch()} too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Comicked comicked = launch();
    System.out.println("Web view URL: " + shadowOf(webView(comicked)).getLastLoadedUrl());
    System.out.println("Splash showing: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
  }

  /** Starts the manifest's MAIN/LAUNCHER activity, then the activity that it starts. */
  static Comicked launch() throws Exception {
    // The Facebook SDK's background work would call its servers: it is held back.
    ShadowPausedAsyncTask.overrideExecutor(command -> { });
    Settings.setExecutor(command -> { });
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity enabler = start(launcher);
    // Robolectric only records the intent that the enabler started and does not run it, so the
    // intent is taken from the shadow and started here.
    Intent next = shadowOf(enabler).getNextStartedActivity();
    ComponentName target = next.getComponent();
    System.out.println("Launcher started " + target.getClassName() + " (enabled state "
        + context.getPackageManager().getComponentEnabledSetting(target) + ") and finished: " + enabler.isFinishing());
    // The cast fails if the launcher started anything other than Comicked.
    return (Comicked) start(next);
  }

  private static Activity start(Intent intent) throws ClassNotFoundException {
    System.out.println("Starting " + intent.getComponent().getClassName());
    // setup() takes the activity through create, start, post-create, resume and becoming visible;
    // asSubclass fails if the named class is not an Activity.
    return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
  }

  static WebView webView(Activity activity) {
    // The web view is the first child of the content frame, where setContentView put it, and the
    // cast fails if that child is anything else.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }
}
