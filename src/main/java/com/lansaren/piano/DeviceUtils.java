/*
 * Static helpers that report device, app and network facts, or show permission prompts, through
 * one stored Activity. setMainActivity must run first: every method except getDeviceModel,
 * getAPNType and is64Bit dereferences mainActivity with no null check, and getAPNType returns
 * "NULL" when it is unset. Lookups that can fail are caught and fall back to -1, "", "NULL" or
 * false.
 */
package com.lansaren.piano;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Method;

import androidx.core.app.ActivityCompat;

public class DeviceUtils {

    /**
     * Shared by all helpers; it also serves as the Context for system services and the package
     * manager.
     */
    private static Activity mainActivity;
    static private final String TAG = "DeviceUtils";

    public static String getDeviceModel() {
        // Joins brand, device and model with underscores, so brand "X", device "Y" and model "Z"
        // give "X_Y_Z".
        String model = Build.BRAND + "_"+Build.DEVICE+"_" + Build.MODEL;
        Log.d(TAG, "getDeviceModel model = " + model);
        return model;
    }


    public static void setMainActivity(Activity activity) {
        Log.d(TAG, "getDeviceModel model = " + 1);
        mainActivity = activity;
    }

    public static String getUDID() {

        Log.d(TAG, "getDeviceModel model = " + 2);
        // The AppsFlyer install id; AliyunOSSHelper uses it, cut to 30 characters, as its
        // credential session name.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mainActivity);
    }


    /**
     * Checks a wired headset first, then a connected Bluetooth A2DP or HEADSET profile; a device
     * with no Bluetooth adapter, or with Bluetooth turned off, counts as having no Bluetooth
     * headset.
     */
    public static boolean isHeadsetOn() {

        AudioManager mAudioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);

        if (mAudioManager != null && mAudioManager.isWiredHeadsetOn()) {
            return true;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
        {
            return false;
        }

        if(!adapter.isEnabled())
        {
            return false;
        }
        int a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        if (a2dp == BluetoothProfile.STATE_CONNECTED)
        {
            return true;
        }
        else if (headset == BluetoothProfile.STATE_CONNECTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static int getVersionCode() {
        // Stays -1 when the package lookup throws.
        int code = -1;
        try {
            code = mainActivity
                    .getPackageManager()
                    .getPackageInfo(mainActivity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "VersionInfo Exception", e);
        }
        return code;
    }


    public static String getVersionName(){
        // Stays "" when the lookup throws.
        String name = "";
        try {
            name = mainActivity
                    .getPackageManager()
                    .getPackageInfo(mainActivity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "VersionInfo Exception", e);
        }

        return name;
    }

    public static String getPackageName(){
        // Reads the package name back through PackageInfo and falls back to "" on any exception.
        String name = "";
        try {
            name = mainActivity
                    .getPackageManager()
                    .getPackageInfo(mainActivity.getPackageName(), 0).packageName;
        } catch (Exception e) {
            Log.e(TAG, "VersionInfo Exception", e);
        }

        return name;
    }

    /**
     * Shows a dialog with only an OK button, and OK asks for the permission; the outcome goes to
     * the activity's permission-result handler under permissionRequestCode.
     */
    private static void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                requestPermission(permission, permissionRequestCode);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(mainActivity, new String[]{permissionName}, permissionRequestCode);

    }

    /**
     * Returns "WIFI", "4G", "3G", "2G" or "mobile" for the active network; with no activity, no
     * active network or any other connection type it returns "NULL", and an exception leaves
     * whatever value was set so far.
     */
    public static String getAPNType() {
        String apn_type = "NULL";

        if(mainActivity == null)
        {
            return apn_type;
        }

        try {


            ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net_info = cm.getActiveNetworkInfo();

            if (net_info == null) {
                return apn_type;
            }

            int nType = net_info.getType();

            if (nType == ConnectivityManager.TYPE_WIFI) {
                apn_type = "WIFI";
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {

                int nSubType = net_info.getSubtype();
                TelephonyManager telephonyManager = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);

                // LTE, IWLAN and any newer network type count as 4G
                if (nSubType == TelephonyManager.NETWORK_TYPE_LTE
                        || nSubType == TelephonyManager.NETWORK_TYPE_IWLAN
                        || nSubType > TelephonyManager.NETWORK_TYPE_IWLAN) {
                    // For example, NETWORK_TYPE_NR (20) is above NETWORK_TYPE_IWLAN (18), so it
                    // lands here as "4G".
                    apn_type = "4G";
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSUPA
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSPA
                        || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                        || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSPAP
                        || nSubType == TelephonyManager.NETWORK_TYPE_TD_SCDMA
                        || nSubType == TelephonyManager.NETWORK_TYPE_EHRPD) {
                    apn_type = "3G";
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_GSM
                        || nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                        || nSubType == TelephonyManager.NETWORK_TYPE_1xRTT
                        || nSubType == TelephonyManager.NETWORK_TYPE_IDEN
                        || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                        || nSubType == TelephonyManager.NETWORK_TYPE_GPRS) {
                    apn_type = "2G";
                } else {
                    // Mobile subtypes listed in no branch above, such as NETWORK_TYPE_UNKNOWN,
                    // fall through to "mobile".
                    apn_type = "mobile";
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getAPNType error", e);
        }

        Log.d(TAG, "getAPNType = " + apn_type);
        return apn_type;
    }

    /**
     * Asks the hidden dalvik.system.VMRuntime, through reflection, whether this process runs
     * 64-bit; API levels below Lollipop, any missing class or method, a non-Boolean result or any
     * throwable all give false.
     */
    public static boolean is64Bit() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            Class VMRuntime = Class.forName("dalvik.system.VMRuntime");
            if (VMRuntime == null) {
                return false;
            }
            Method getRuntime = VMRuntime.getDeclaredMethod("getRuntime");
            if (getRuntime == null) {
                return false;
            }
            Object vmRuntime = getRuntime.invoke(null);
            if (vmRuntime == null) {
                return false;
            }
            Method is64Bit = VMRuntime.getDeclaredMethod("is64Bit");
            if (is64Bit == null) {
                return false;
            }
            Object ret_val = is64Bit.invoke(vmRuntime);
            if (ret_val instanceof Boolean) {
                return (Boolean) ret_val;
            }

            return false;
        }catch (Throwable e)
        {
            return false;
        }
    }

}
