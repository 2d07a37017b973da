package unnamed;

import android.app.Activity;

/**
 * Stand-in for the Facebook SDK's MessageDialog, under the name the project's code uses: the
 * share dialog stand-in (att) with Messenger (com.facebook.orca) as its share screen and request
 * code 64208; same extras and results.
 */
public class ats extends att {
    public ats(Activity activity) {
        super(activity, 64208, "com.facebook.orca");
    }
}
