package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.share.b;

/**
 * Stand-in for the Facebook SDK's ShareDialog, under the name the project's code uses. Its share
 * screen is the Facebook app's (com.facebook.katana): show starts an ACTION_SEND text intent
 * with the link in EXTRA_TEXT to that package with startActivityForResult (request code 64207);
 * canShow tells whether that app is installed. The result comes back through the aot it was
 * registered on: an "error" extra gives onError, RESULT_OK onSuccess (b.a with the "postId"
 * extra), anything else onCancel.
 */
public class att {
    private static final String EXTRA_POST_ID = "postId";
    private static final String EXTRA_ERROR = "error";
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static Context sContext;

    private final Activity mActivity;
    private final int mRequestCode;
    private final String mPackage;

    public att(Activity activity) {
        this(activity, 64207, FACEBOOK_PACKAGE);
    }

    att(Activity activity, int requestCode, String packageName) {
        mActivity = activity;
        mRequestCode = requestCode;
        mPackage = packageName;
        sContext = activity.getApplicationContext();
    }

    public static boolean canShow(Class<?> contentType) {
        try {
            return contentType == asy.class
                    && sContext.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void registerCallback(aot callbackManager, final aov<b.a> callback) {
        ((aot.Impl) callbackManager).registerCallback(mRequestCode, new aot.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                if (error != null) {
                    callback.onError(new aox(error));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new b.a(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void show(asy content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(mPackage);
        intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()));
        mActivity.startActivityForResult(intent, mRequestCode);
    }
}
