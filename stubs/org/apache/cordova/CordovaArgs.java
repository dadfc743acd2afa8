// Stand-in for Apache Cordova Android 3.5.1's CordovaArgs (no registry serves 3.5.1), written
// from this app's calls: the arguments of the page's cordova.exec.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaArgs {
    private final JSONArray baseArgs;

    public CordovaArgs(JSONArray args) {
        this.baseArgs = args;
    }

    public String getString(int index) throws JSONException {
        return baseArgs.getString(index);
    }
}
