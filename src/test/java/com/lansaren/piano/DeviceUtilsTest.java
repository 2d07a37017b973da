/*
 * Checks the static getters of DeviceUtils once an AppActivity has handed itself over through
 * setMainActivity in onCreate. Network and headset states are set through Robolectric shadows of
 * ConnectivityManager, AudioManager and BluetoothAdapter, read back through the system services of
 * that same activity. The expectations fix how connection types map to labels such as "WIFI", "4G"
 * and "NULL", and which audio routes count as a headset.
 */
package com.lansaren.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    /**
     * Building and setting up the activity runs onCreate, which gives DeviceUtils the activity it
     * reads system services from.
     */
    private AppActivity startApp() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private void setNetwork(AppActivity activity, NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * A connected NetworkInfo of the given type and subtype; for WIFI and ETHERNET the subtype is
     * 0 and is not used.
     */
    private NetworkInfo network(int type, int subType) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void appInfoComesFromTheManifestAndDevice() {
        startApp();
        // Build fields are set after start and still take effect, so getDeviceModel reads them on
        // each call and joins BRAND, DEVICE and MODEL with underscores: b, d and m give "b_d_m".
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "b");
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "d");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "m");
        assertEquals("b_d_m", DeviceUtils.getDeviceModel());
        // These values come from the manifest of the build under test.
        assertEquals(1, DeviceUtils.getVersionCode());
        assertEquals("1.0.0", DeviceUtils.getVersionName());
        assertEquals("com.redgame.piano.gogo", DeviceUtils.getPackageName());
        assertTrue(DeviceUtils.is64Bit());
        assertNotNull(DeviceUtils.getUDID());
    }

    @Test
    public void apnTypeFollowsTheActiveNetwork() {
        AppActivity activity = startApp();
        setNetwork(activity, network(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("WIFI", DeviceUtils.getAPNType());
        setNetwork(activity, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("4G", DeviceUtils.getAPNType());
        // NR is reported as "4G" as well, just like LTE.
        setNetwork(activity, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR));
        assertEquals("4G", DeviceUtils.getAPNType());
        setNetwork(activity, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA));
        assertEquals("3G", DeviceUtils.getAPNType());
        setNetwork(activity, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("2G", DeviceUtils.getAPNType());
        // A mobile network whose subtype is unknown gets the generic label "mobile".
        setNetwork(activity, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals("mobile", DeviceUtils.getAPNType());
        setNetwork(activity, network(ConnectivityManager.TYPE_ETHERNET, 0));
        // Any type other than WIFI or MOBILE, here ETHERNET, gives the string "NULL", the same as
        // having no active network.
        assertEquals("NULL", DeviceUtils.getAPNType());
        setNetwork(activity, null);
        assertEquals("NULL", DeviceUtils.getAPNType());
    }

    @Test
    public void apnTypeIsNullBeforeAnyActivity() {
        // With no activity set, getAPNType still returns "NULL" rather than throwing.
        DeviceUtils.setMainActivity(null);
        assertEquals("NULL", DeviceUtils.getAPNType());
    }

    @Test
    public void headsetIsWiredOrConnectedBluetooth() {
        AppActivity activity = startApp();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter disabled, a connected A2DP profile is ignored, so the result is false.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        assertFalse(DeviceUtils.isHeadsetOn());

        // A wired headset counts whatever the Bluetooth state is.
        audio.setWiredHeadsetOn(true);
        assertTrue(DeviceUtils.isHeadsetOn());
        audio.setWiredHeadsetOn(false);

        // Once the adapter is enabled, the A2DP connection set earlier counts.
        shadowOf(adapter).setEnabled(true);
        assertTrue(DeviceUtils.isHeadsetOn());
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(DeviceUtils.isHeadsetOn());
        // The HEADSET profile counts too, so either of the two profiles being connected is enough.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertTrue(DeviceUtils.isHeadsetOn());
    }
}
