/*
 * Drives the push scheduling end to end in Robolectric: the activity's stop and restart, pushes
 * configured through PushManager, and jobs fired through EyuScheduledJobHelper.EyuJobService. Each
 * test resets PushManager's static maps and starts a fresh AppActivity, and then reads the shadow
 * JobScheduler, the shadow NotificationManager and the shared prefs to check the outcome. assertAt
 * turns a pending job's latency back into a wall-clock instant and compares it with a target day
 * and time. Tests that seed prefs or call config must do so before onGameStop or fire, because
 * scheduling reads that state when it runs.
 */
package com.lansaren.piano.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lansaren.piano.EyuScheduledJobHelper;
import com.redgame.piano.gogo.R;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<AppActivity> app;
    private Context ctx;
    private SharedPreferences prefs;
    private JobScheduler scheduler;
    private NotificationManager nm;

    @Before
    public void startApp() {
        // PushManager keeps these maps in static fields, which outlive a single test in the same
        // JVM, so they are emptied before the activity loads its own configuration.
        ReflectionHelpers.setStaticField(PushManager.class, "sConfigMap", new HashMap<>());
        ReflectionHelpers.setStaticField(PushManager.class, "sMsgMap", new HashMap<>());
        app = Robolectric.buildActivity(AppActivity.class).setup();
        ctx = app.get();
        // This prefs file is the store that the helper's getters and setters use, so tests seed
        // show counts, cool-downs and register times here.
        prefs = ctx.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void fire(int id) {
        EyuScheduledJobHelper.EyuJobService service =
                Robolectric.buildService(EyuScheduledJobHelper.EyuJobService.class).create().get();
        // The JobParameters carries only the job id, which names the push to handle. Returning
        // false from onStartJob means the service finished its work synchronously, so the effects
        // can be checked on the next line.
        assertFalse(service.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null)));
    }

    /** Asserts that job id fires about `days` days from today at hour:minute. */
    private void assertAt(int id, int days, int hour, int minute) {
        JobInfo job = scheduler.getPendingJob(id);
        assertNotNull("job " + id, job);
        // Equal minimum latency and maximum delay pin the job to one instant instead of a window.
        assertEquals(job.getMinLatencyMillis(), job.getMaxExecutionDelayMillis());
        Calendar want = Calendar.getInstance();
        want.add(Calendar.DATE, days);
        want.set(Calendar.HOUR_OF_DAY, hour);
        want.set(Calendar.MINUTE, minute);
        want.set(Calendar.SECOND, 0);
        // Latency was measured when the job was scheduled, so now plus latency is the due time up
        // to the few milliseconds since then, which the 3000 ms slack absorbs. For example, a job
        // for tomorrow at 20:00 must be due within 3 s of that instant.
        long at = System.currentTimeMillis() + job.getMinLatencyMillis();
        assertTrue("job " + id + " at " + at + " want " + want.getTimeInMillis(), Math.abs(at - want.getTimeInMillis()) < 3000);
    }

    private void config(String json) {
        // The second argument gives the text for push types 1 and 2, so a push whose type has no
        // entry here has nothing to show.
        PushManager.initConfig(ctx, json, "[{\"type\":\"1\",\"msg\":\"bonus\"},{\"type\":\"2\",\"msg\":\"latest\"}]");
    }

    @Test
    public void gameStopSchedulesThePushesAndGameStartCancelsThem() {
        app.pause().stop();
        // With KEY_POWER_CD unset, only the two default pushes with ids 1 and 2 are scheduled; the
        // job with id 3 appears only once a cool-down is stored.
        assertEquals(2, scheduler.getAllPendingJobs().size()); // no power cool-down yet
        assertTrue(scheduler.getPendingJob(1).isPersisted());
        assertAt(1, 1, 20, 0); // daily 20:00, active protection of 1 day
        Calendar weekly = Calendar.getInstance();
        // Reads the weekday and hour at which job 2 is due, allowing a few seconds of slack as in
        // assertAt.
        weekly.setTimeInMillis(System.currentTimeMillis() + scheduler.getPendingJob(2).getMinLatencyMillis() + 3000);
        assertEquals(Calendar.SATURDAY, weekly.get(Calendar.DAY_OF_WEEK));
        assertEquals(12, weekly.get(Calendar.HOUR_OF_DAY));

        app.restart();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        // The cool-down is stored in seconds and scheduled in milliseconds, so 600 becomes a
        // 600_000 ms latency for job 3 at the next stop.
        prefs.edit().putInt("KEY_POWER_CD", 600).apply();
        // Posts a notification before the restart so the final check also shows that starting the
        // game clears notifications already shown.
        EyuScheduledJobHelper.sendNotification(ctx, 1, "x");
        app.pause().stop();
        assertEquals(600_000, scheduler.getPendingJob(3).getMinLatencyMillis());

        app.restart();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void firedJobPostsTheNotificationAndSchedulesTheNext() {
        fire(1);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Piano", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new song is out. Come and play it!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.layout.push_item, n.contentView.getLayoutId());
        // Show counts are kept per push type, not per id: firing push 1 raises the counter for
        // type 2.
        assertEquals(1, prefs.getInt("KEY_PUSH_SHOW_TIMES_2", 0));
        assertAt(1, 1, 20, 0);

        fire(3); // power recovery is not scheduled again
        assertEquals("Your power is full again.", shadowOf(nm).getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        assertNull(scheduler.getPendingJob(3));
    }

    @Test
    public void tapOpensTheGameWithThePushIdAndLogsItsClick() {
        fire(1);
        fire(2);
        // getSavedIntent recovers the Intent wrapped in each notification's PendingIntent, which
        // is what a tap would deliver.
        Intent tap = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
        Intent tap1 = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(2, tap.getIntExtra(EyuScheduledJobHelper.KEY_NOTIFICATION_ID, 0));
        ShadowLog.clear();
        // A tap is checked on both paths: a cold start of a new activity here, and newIntent on
        // the running one below. Both log a click, and an unknown id such as 99 logs nothing.
        Robolectric.buildActivity(AppActivity.class, tap).setup();
        app.newIntent(tap1);
        app.newIntent(new Intent(ctx, AppActivity.class).putExtra(EyuScheduledJobHelper.KEY_NOTIFICATION_ID, 99));
        // Events come in tap order: id 2 logs the bonus-song click first, then id 1 logs the
        // latest-song click.
        assertEquals(List.of("EVENT_CLICK_BONUS_SONG_NOTIFICATION", "EVENT_CLICK_LATEST_SONG_NOTIFICATION"),
                ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.toList()));
    }

    @Test
    public void nextWeekdayAndProtectionsMoveThePush() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // The register time is in seconds and set two days back, so a rookieProtect of 5 leaves 3
        // days and a rookieProtect of 1 has already expired.
        prefs.edit().putInt("USER_DATA_REGISTER_TIME", (int) (System.currentTimeMillis() / 1000) - 2 * 86400).apply();
        // Expected days out: id 11 lands a week ahead even though 23:59 today is usually still to
        // come, and id 12's weekday is tomorrow. Ids 13 and 14 are rookie-protected for 5−2=3 days
        // and 0 days. Ids 15 and 17 skip 3 and 30 days. Id 16 wants tomorrow's weekday but is held
        // off for 3 days, so it lands a week later, 8 days out.
        config("[{\"id\":10,\"type\":\"1\",\"hour\":0,\"minute\":0,\"maxPushTimes\":9}," // daily, past: tomorrow
                + "{\"id\":11,\"type\":\"1\",\"hour\":23,\"minute\":59,\"dayOfWeek\":" + today + ",\"maxPushTimes\":9}," // same weekday: next week
                + "{\"id\":12,\"type\":\"1\",\"hour\":0,\"minute\":0,\"dayOfWeek\":" + (today % 7 + 1) + ",\"maxPushTimes\":9},"
                + "{\"id\":13,\"type\":\"1\",\"hour\":0,\"minute\":30,\"rookieProtect\":5,\"maxPushTimes\":9}," // registered 2 days ago
                + "{\"id\":14,\"type\":\"1\",\"hour\":0,\"minute\":0,\"rookieProtect\":1,\"maxPushTimes\":9},"
                + "{\"id\":15,\"type\":\"1\",\"hour\":0,\"minute\":30,\"activeProtect\":3,\"maxPushTimes\":9},"
                + "{\"id\":16,\"type\":\"1\",\"hour\":0,\"minute\":30,\"dayOfWeek\":" + (today % 7 + 1) + ",\"activeProtect\":3,\"maxPushTimes\":9},"
                + "{\"id\":17,\"type\":\"1\",\"hour\":0,\"minute\":30,\"activeProtect\":30,\"maxPushTimes\":9}]");
        EyuScheduledJobHelper.onGameStop(ctx);
        assertAt(10, 1, 0, 0);
        assertAt(11, 7, 23, 59);
        assertAt(12, 1, 0, 0);
        assertAt(13, 3, 0, 30);
        assertAt(14, 1, 0, 0);
        assertAt(15, 3, 0, 30);
        assertAt(16, 8, 0, 30);
        assertAt(17, 30, 0, 30); // more than 24.8 days of milliseconds
    }

    @Test
    public void showLimitEndsThePushes() {
        // The counter key ends in 1 because push 20 has type 1; starting at 1 of 2 shows, the push
        // is still scheduled on stop.
        config("[{\"id\":20,\"type\":\"1\",\"hour\":0,\"minute\":0,\"maxPushTimes\":2}]");
        prefs.edit().putInt("KEY_PUSH_SHOW_TIMES_1", 1).apply();
        EyuScheduledJobHelper.onGameStop(ctx);
        assertNotNull(scheduler.getPendingJob(20));
        // Clears the jobs so the later null checks prove that neither the fired job nor the next
        // stop scheduled push 20 again.
        scheduler.cancelAll();
        fire(20); // the second show reaches the limit
        assertNotNull(shadowOf(nm).getNotification(20));
        assertEquals(2, prefs.getInt("KEY_PUSH_SHOW_TIMES_1", 0));
        assertNull(scheduler.getPendingJob(20));
        EyuScheduledJobHelper.onGameStop(ctx);
        assertNull(scheduler.getPendingJob(20));
    }

    @Test
    public void nothingIsPostedForAnUnknownPushOrWhenDisabled() {
        // Type 9 has no message in config's list, and id 99 is not configured at all, so neither
        // firing posts anything.
        config("[{\"id\":30,\"type\":\"9\",\"hour\":0,\"minute\":0,\"maxPushTimes\":9}]");
        fire(99);
        fire(30);
        assertEquals(0, shadowOf(nm).size());

        // Turns the local_notification remote-config value off by writing the SDK instance's
        // internal value map. This stops both scheduling on stop and posting on a direct trigger.
        Map<String, String> values = ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "mValues");
        values.put("local_notification", "false");
        app.pause().stop();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        PushManager.onTriggerPush(ctx, 1); // as the job does after loading the settings
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void userDefaultsReadValuesStoredUnderOtherTypes() {
        // Each key is stored under a type other than the one read, to show how the getters
        // convert: a numeric string parses, a float truncates (2.9 to 2), and true maps to 1. A
        // false boolean and a long fall back to the default. For booleans, only the string TRUE,
        // in any case, counts as true, any nonzero int is true and 0f is false.
        prefs.edit().putString("s", "5").putFloat("f", 2.9f).putBoolean("t", true).putBoolean("b", false)
                .putLong("l", 7L).putString("ts", "TRUE").putString("y", "yes").putInt("i", 3).putFloat("z", 0f).apply();
        assertEquals(5, EyuScheduledJobHelper.getIntegerForKey(ctx, "s", -1));
        assertEquals(2, EyuScheduledJobHelper.getIntegerForKey(ctx, "f", -1));
        assertEquals(1, EyuScheduledJobHelper.getIntegerForKey(ctx, "t", -1));
        assertEquals(-1, EyuScheduledJobHelper.getIntegerForKey(ctx, "b", -1));
        assertEquals(-1, EyuScheduledJobHelper.getIntegerForKey(ctx, "l", -1));
        assertTrue(EyuScheduledJobHelper.getBoolForKey(ctx, "ts", false));
        assertFalse(EyuScheduledJobHelper.getBoolForKey(ctx, "y", true));
        assertTrue(EyuScheduledJobHelper.getBoolForKey(ctx, "i", false));
        assertFalse(EyuScheduledJobHelper.getBoolForKey(ctx, "z", true));
        assertTrue(EyuScheduledJobHelper.getBoolForKey(ctx, "l", true));
        EyuScheduledJobHelper.setBoolForKey(ctx, "b2", true);
        EyuScheduledJobHelper.setIntegerForKey(ctx, "i2", 4);
        assertTrue(EyuScheduledJobHelper.getBoolForKey(ctx, "b2", false));
        assertEquals(4, EyuScheduledJobHelper.getIntegerForKey(ctx, "i2", 0));

        // With no stored register time, the getter records the current time in seconds and writes
        // it back to the prefs, so a second read returns the same value.
        int registered = EyuScheduledJobHelper.getRegisterTime(ctx);
        assertEquals(System.currentTimeMillis() / 1000, registered, 2);
        assertEquals(registered, prefs.getInt("USER_DATA_REGISTER_TIME", 0));
    }
}
