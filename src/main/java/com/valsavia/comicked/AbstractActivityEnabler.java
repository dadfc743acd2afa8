/*
 * Enables the activity component that a subclass names, then closes itself and launches that
 * activity; subclasses only supply the target class.
 */
package com.valsavia.comicked;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public abstract class AbstractActivityEnabler extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Class<? extends Comicked> targetActivityClass = getTargetActivityClass();
    ComponentName componentName = new ComponentName(this, targetActivityClass);
    PackageManager packageManager = getPackageManager();

    Log.i("ComickedEnabler", "Enabling and launching activity " + targetActivityClass);
    // DONT_KILL_APP keeps the process running while the component state changes, so this activity
    // can go on to start the target.
    packageManager.setComponentEnabledSetting(componentName,
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    // finish only schedules this activity to close after onCreate returns, so the launch below
    // still runs.
    finish();

    Intent mainActivity = new Intent(this, targetActivityClass);
    startActivity(mainActivity);
  }
  
  abstract protected Class<? extends Comicked> getTargetActivityClass();

}
