/*
 * Schedules delayed local push work, shows the resulting notifications, and reads and writes the
 * game engine's shared preferences. scheduleJob and cancelJob use JobScheduler on Lollipop and
 * later and exact AlarmManager broadcasts below it. Both paths key pending work by the integer
 * type and end in onJob, which hands the type to PushManager.onTriggerPush. The job path first
 * loads remote config and passes its push_config and push_msg strings to PushManager. The
 * preference helpers all share the "Cocos2dxPrefsFile" file, and the readers accept values stored
 * under another type.
 */
package com.lansaren.piano;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.lansaren.common.R;
import com.lansaren.piano.push.PushManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

import androidx.core.app.NotificationCompat;

public class EyuScheduledJobHelper {
    /**
     * Extra key under which a tapped notification hands its id to AppActivity.
     */
    public static final String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
    public static final String EVENT_CLICK_LATEST_SONG_NOTIFICATION = "EVENT_CLICK_LATEST_SONG_NOTIFICATION";
    public static final String EVENT_CLICK_POWER_RECOVER_NOTIFICATION = "CLICK_POWER_RECOVER_NOTIFICATION";
    public static final String EVENT_CLICK_BONUS_SONG_NOTIFICATION = "EVENT_CLICK_BONUS_SONG_NOTIFICATION";
    /**
     * Extra key that carries the job type through the alarm broadcast; the receiver falls back to
     * 0 when it is missing.
     */
    private static final String KEY_JOB_TYPE = "KEY_JOB_TYPE";
    /**
     * Preference key for the first-seen time, in seconds since the epoch, written once by
     * getRegisterTime.
     */
    private static final String USER_DATA_REGISTER_TIME = "USER_DATA_REGISTER_TIME";
    private static final String TAG = "EyuScheduledJobHelper";

    /**
     * Job path for Lollipop and later; the job id is the push type, so each type has at most one
     * pending job.
     */
    public static class EyuJobService extends JobService {
        @Override
        public boolean onStartJob(JobParameters jobParameters) {
            android.util.Log.i(TAG, "onStartJob type = " + jobParameters.getJobId());

            RemoteConfigHelper.initRemoteConfig(this);
            String pushConfig = RemoteConfigHelper.getString("push_config");
            String pushString = RemoteConfigHelper.getString("push_msg");
            PushManager.initConfig(getApplicationContext(), pushConfig, pushString);

            jobFinished(jobParameters, false);
            onJob(this, jobParameters.getJobId());
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters jobParameters) {
            android.util.Log.i(TAG, "onStopJob type = " + jobParameters.getJobId());
            jobFinished(jobParameters, false);
            return false;
        }

        /**
         * Cancelling the same id first makes a repeat call for a type replace its timer instead of
         * adding another. Any exception from the scheduler is caught and only logged, so callers
         * get no failure signal.
         */
        private static void scheduleJob(Context context, int time, int type) {
            android.util.Log.i(TAG, "scheduleJob type = " + type + " time = " + time);
            try {
                JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
                if (null != scheduler) {
                    scheduler.cancel(type);
                    scheduler.schedule(getJobInfo(context, time, type));
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Will crash on Lava phone, reported from Firebase.");
            }
        }

        /**
         * Time is in seconds. Minimum latency and override deadline are equal, so the job runs at
         * that moment even if the network constraint is not met. For example, time = 3600 gives
         * 3,600,000 ms.
         */
        private static JobInfo getJobInfo(Context context, int time, int type) {
            android.util.Log.i(TAG, "getJobInfo type = " + type + " time = " + time + " type = " + type);
            JobInfo.Builder builder = new JobInfo.Builder(type, new ComponentName(context, EyuJobService.class));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Persisted jobs survive a reboot; the platform requires the boot-completed permission
            // for this, otherwise build throws.
            builder.setPersisted(true);
            builder.setRequiresCharging(false);
            builder.setRequiresDeviceIdle(false);
            // Multiplying by 1000L does the math in long, so time = 3,000,000 s gives
            // 3,000,000,000 ms instead of wrapping past Integer.MAX_VALUE.
            builder.setMinimumLatency(time * 1000L);
            builder.setOverrideDeadline(time * 1000L);
            return builder.build();
        }

        /**
         * Removes the pending job of this type; nothing happens if none is scheduled.
         */
        private static void cancelJob(Context context, int type) {
            android.util.Log.i(TAG, "cancelJob type = " + type);
            JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            if (null != scheduler) {
                scheduler.cancel(type);
            }
        }
    }

    /**
     * Alarm path below Lollipop: each alarm broadcast arrives here and is forwarded to onJob with
     * the type from the extra.
     */
    public static class EyuJobReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int type = intent.getIntExtra(KEY_JOB_TYPE, 0);
            android.util.Log.i(TAG, "EyuJobReceiver onReceive type = " + type);
            onJob(context, type);
        }

        /**
         * The request code is the type, so alarms of different types coexist. FLAG_CANCEL_CURRENT
         * drops any earlier PendingIntent for the same type so the new extra is used. RTC_WAKEUP
         * fires at wall-clock now plus time seconds and wakes the device.
         */
        private static void start(Context context, int time, int type) {
            android.util.Log.i(TAG, "start EyuJobReceiver alarm service, time = " + time + " type = " + type);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                android.util.Log.e(TAG, "failed to get alarm service");
                return;
            }

            Intent scanIntent = new Intent(context, EyuJobReceiver.class);
            scanIntent.putExtra(KEY_JOB_TYPE, type);
            PendingIntent sender = PendingIntent.getBroadcast(context, type, scanIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // From KitKat on, plain set may be deferred and batched, so setExact keeps the trigger
            // time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 1000L, sender);
                android.util.Log.i(TAG, "send alarm again in exact, trigger = " + (System.currentTimeMillis() + time * 1000L));
            } else {
                //下次执行的时间
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 1000L, sender);
            }
        }

        /**
         * A null context is ignored so the method can be called before setup.
         */
        private static void stop(Context context, int type) {
            android.util.Log.i(TAG, "stop EyuJobReceiver alarm service type = " + type);
            if (context == null) {
                return;
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                android.util.Log.i(TAG, "failed to get alarm service");
                return;
            }

            Intent intent = new Intent(context, EyuJobReceiver.class);
            // Matching ignores extras, so this extra-free intent with the same component and
            // request code finds the one made by start. FLAG_NO_CREATE returns null when no alarm
            // of this type exists.
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_NO_CREATE);
            if (null != mAlarmSender) {
                alarmManager.cancel(mAlarmSender);
                // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups for this
                // type return null.
                mAlarmSender.cancel();
            }
        }
    }

    /**
     * Common endpoint for both scheduling paths; the type picks which push PushManager fires.
     */
    private static void onJob(Context context, int type) {
        PushManager.onTriggerPush(context, type);
    }

    /**
     * The id is the notification id, so posting again with the same id replaces the shown
     * notification. The id is also the tap intent's request code, so a tap opens AppActivity with
     * the id of the notification tapped in KEY_NOTIFICATION_ID.
     */
    public static void sendNotification(Context context, int id, String text) {
        android.util.Log.d(TAG, "sendNotification now = " + new Date());

        Intent intentClick = new Intent(context, AppActivity.class);
        // CLEAR_TOP reuses an AppActivity already in the task and clears activities above it,
        // instead of stacking a new one.
        intentClick.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentClick.putExtra(KEY_NOTIFICATION_ID, id);
        // FLAG_ONE_SHOT lets the tap intent be sent once only.
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(context, id, intentClick, android.app.PendingIntent.FLAG_ONE_SHOT);

        android.app.NotificationManager mNotificationManager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNotificationManager) {
            // The app name serves as channel id, channel name and notification title.
            String channelId = context.getString(R.string.app_name);
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
                android.app.NotificationChannel channel = new android.app.NotificationChannel(channelId, channelId, importance);
                // Creating a channel whose id already exists does not duplicate it, so this can
                // run on every send.
                mNotificationManager.createNotificationChannel(channel);
            }

            // The custom layout is tried first. Success returns early, and any exception falls
            // through to the plain notification below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                try {
                    RemoteViews remoteViews = new RemoteViews(DeviceUtils.getPackageName(), com.redgame.piano.gogo.R.layout.push_item);
                    remoteViews.setImageViewResource(com.redgame.piano.gogo.R.id.push_image, com.redgame.piano.gogo.R.mipmap.push_image);
                    remoteViews.setImageViewResource(com.redgame.piano.gogo.R.id.push_icon, com.redgame.piano.gogo.R.mipmap.push_icon);
                    remoteViews.setTextViewText(com.redgame.piano.gogo.R.id.push_title, channelId);
                    remoteViews.setTextViewText(com.redgame.piano.gogo.R.id.push_desc, text);
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                            .setContent(remoteViews)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSmallIcon(com.redgame.piano.gogo.R.mipmap.ic_launcher) // notification icon
                            .setContentTitle(channelId) // title for notification
                            .setContentText(text)// message for notification
                            .setAutoCancel(true) // clear notification after click
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);
                    android.app.Notification notification = builder.build();
                    // notify with the same id replaces an earlier notification of that id.
                    mNotificationManager.notify(id, notification);
                    return;
                } catch (Exception e) {
                }
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(com.redgame.piano.gogo.R.mipmap.ic_launcher) // notification icon
                    .setContentTitle(channelId) // title for notification
                    .setContentText(text)// message for notification
                    .setAutoCancel(true) // clear notification after click
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
            android.app.Notification notification = builder.build();
            mNotificationManager.notify(id, notification);
        }
    }

    /**
     * Time is in seconds from now; a later call with the same type replaces the pending one on
     * either path.
     */
    public static void scheduleJob(Context context, int time, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            EyuJobService.scheduleJob(context, time, type);
        } else {
            EyuJobReceiver.start(context, time, type);
        }
    }

    /**
     * Cancels by type on whichever path scheduleJob used for this SDK level.
     */
    public static void cancelJob(Context context, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            EyuJobService.cancelJob(context, type);
        } else {
            EyuJobReceiver.stop(context, type);
        }
    }

    /**
     * Called when the game stops, so queued local pushes start only then.
     */
    public static void onGameStop(Context context) {
        //start local push tasks
        PushManager.startAllPushTasks(context);
    }

    /**
     * Called when the game starts, removing local pushes queued while it was stopped.
     */
    public static void onGameStart(Context context) {
        //cancel local push tasks
        PushManager.cancelAllPushTasks(context);
    }

    /**
     * getInt throws when the key holds another type; the fallback converts it instead. For
     * example, "12" gives 12, 3.7f gives 3, true gives 1, and false or a missing key keeps
     * defaultValue. A non-numeric string makes parseInt throw NumberFormatException out of this
     * method.
     */
    public static int getIntegerForKey(Context context, String key, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        int value = defaultValue;
        try {
            value = settings.getInt(key, defaultValue);
        } catch (Exception ex) {
            ex.printStackTrace();

            // the value may have been stored with another type
            Map<String, ?> all = settings.getAll();
            Object cacheValue = all.get(key);
            if (cacheValue instanceof String) {
                value = Integer.parseInt(cacheValue.toString());
            } else if (cacheValue instanceof Float) {
                value = ((Float) cacheValue).intValue();
            } else if (cacheValue instanceof Boolean && (Boolean) cacheValue) {
                value = 1;
            }
        }
        return value;
    }

    /**
     * On a type mismatch the stored value is converted: strings go through parseBoolean, so only
     * "true" in any case gives true. Integer 0 and 0.0f give false, other numbers give true.
     */
    public static boolean getBoolForKey(Context context, String key, boolean defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        boolean value = defaultValue;
        try {
            value = settings.getBoolean(key, defaultValue);
        } catch (Exception ex) {
            ex.printStackTrace();
            // the value may have been stored with another type
            Map<String, ?> all = settings.getAll();
            Object cacheValue = all.get(key);
            if (cacheValue instanceof String) {
                value = Boolean.parseBoolean(cacheValue.toString());
            } else if (cacheValue instanceof Integer) {
                value = ((Integer) cacheValue).intValue() == 0 ? false : true;
            } else if (cacheValue instanceof Float) {
                value = ((Float) cacheValue).floatValue() == 0 ? false : true;
            }
        }
        return value;
    }

    public static void setBoolForKey(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory value at once and writes to disk in the background.
        editor.apply();
    }

    public static void setIntegerForKey(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * The first call stores the current time in seconds and later calls return it. Because 0 means
     * unset, a stored 0 is replaced by the current time.
     */
    public static int getRegisterTime(Context context) {
        int registerTime = getIntegerForKey(context, USER_DATA_REGISTER_TIME, 0);
        if (registerTime == 0) {
            Calendar cal = Calendar.getInstance(); // locale-specific
            // getTimeInMillis is epoch-based whatever the calendar's locale or zone, so dividing
            // by 1000 gives epoch seconds.
            registerTime = (int) (cal.getTimeInMillis() / 1000);
            setIntegerForKey(context, USER_DATA_REGISTER_TIME, registerTime);
        }

        return registerTime;
    }
}
