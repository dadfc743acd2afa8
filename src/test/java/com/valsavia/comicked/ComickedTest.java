package com.valsavia.comicked;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComickedTest {

  @Test
  public void launcherEnablesAndStartsComickedWhichLoadsTheStartUrl() throws Exception {
    Comicked comicked = StartApp.launch();

    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        comicked.getPackageManager().getComponentEnabledSetting(new ComponentName(comicked, Comicked.class)));
    assertEquals("http://localhost/touchapp/index.html#v=1.0&cordova=3.5.1",
        shadowOf(StartApp.webView(comicked)).getLastLoadedUrl());
  }
}
