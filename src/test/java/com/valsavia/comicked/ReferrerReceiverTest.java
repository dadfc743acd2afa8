/*
 * Sends install-referrer broadcasts to the app and checks that the referrer is stored in the
 * private UserData preferences. A broadcast without a referrer stores nothing and leaves an
 * earlier value in place, and a later referrer replaces an earlier one. Each broadcast is
 * delivered by idling the main looper before the preferences are read.
 */
package com.valsavia.comicked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void storesEachInstallReferrerAndNothingWithoutOne() {
    SharedPreferences userData = app.getSharedPreferences("UserData", Context.MODE_PRIVATE);
    sendInstallReferrer(null);
    assertFalse(userData.contains("installReferrer"));

    sendInstallReferrer("utm_source=first");
    assertEquals("utm_source=first", userData.getString("installReferrer", null));
    sendInstallReferrer("utm_source=second");
    // A broadcast with no referrer after a stored one must leave the stored value as it is.
    sendInstallReferrer(null);
    assertEquals("utm_source=second", userData.getString("installReferrer", null));
  }

  private void sendInstallReferrer(String referrer) {
    // setPackage limits delivery to this app's own receivers.
    Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
    if (referrer != null) {
      intent.putExtra("referrer", referrer);
    }
    app.sendBroadcast(intent);
    // Broadcasts reach receivers only when the paused main looper runs, so it is idled before the
    // preferences are read.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
