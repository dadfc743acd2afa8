// Stand-in for Apache Cordova Android 3.5.1's CordovaInterface (no registry serves 3.5.1),
// written from this app's calls: what a plugin gets of its host activity.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();
}
