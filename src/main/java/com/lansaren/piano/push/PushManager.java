/*
 * Schedules local notifications from a list of push definitions and schedules them again after
 * they fire, as long as the remote flag "local_notification" is on. initConfig parses two JSON
 * arrays into static maps, one keyed by config id and one keyed by message type. startAllPushTasks
 * then schedules one job per config through EyuScheduledJobHelper. When a job fires, onTriggerPush
 * is called with its id; it sends the message for the config's type, raises a stored show count
 * for that type and schedules the next run. The count is shared by every config of the same type,
 * and scheduling stops once it reaches the config's maximum. initConfig must run first, because
 * every other method reads the static maps.
 */
package com.lansaren.piano.push;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.lansaren.piano.EyuScheduledJobHelper;
import com.lansaren.piano.RemoteConfigHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

import com.lansaren.piano.JsonParser;

public class PushManager {
    public static String PUSH_TYPE_BONUS_SONG = "1";
    public static String PUSH_TYPE_LATEST_SONG = "2";
    public static String PUSH_TYPE_POWER_RECOVERY = "3";

    private static String TAG = "PushManager";
    /**
     * Keyed by config id. A later entry with the same id replaces an earlier one, and initConfig
     * never clears the map, so calling it again merges new entries into the old ones.
     */
    private static Map<Integer, PushConfigItem> sConfigMap = new HashMap<>();
    /**
     * Keyed by push type. onTriggerPush looks the message up by the config's type, so several
     * configs of one type share one message.
     */
    private static Map<String, PushMsgItem> sMsgMap = new HashMap<>();

    /**
     * The show count for a type is stored under this prefix followed by the type, e.g. the key for
     * type "1" ends in "1".
     */
    private static String USER_DATA_KEY_PREFIX = "KEY_PUSH_SHOW_TIMES_";
    /**
     * This value is read through Cocos2dxHelper rather than EyuScheduledJobHelper. It is passed to
     * scheduleJob in the same slot as the seconds delta used for the other types.
     */
    private static String USER_DATA_POWER_RECOVER_CD = "KEY_POWER_CD";

    public static void initConfig(Context activity, String configJsonStr, String msgJsonStr) {
        // Each array element must parse to a Map. Any other element fails the cast with a
        // ClassCastException, which stops the loop.
        List configList = JsonParser.list(configJsonStr);
        for (Object obj : configList) {
            Map strMap = (Map) obj;
            PushConfigItem configItem = new PushConfigItem(strMap);
            sConfigMap.put(configItem.getId(), configItem);
        }
        Log.d(TAG, "sConfigMap = " + sConfigMap);

        List msgList = JsonParser.list(msgJsonStr);
        for (Object obj : msgList) {
            Map msgMap = (Map) obj;
            PushMsgItem msgItem = new PushMsgItem(msgMap);
            sMsgMap.put(msgItem.getType(), msgItem);
        }
        Log.d(TAG, "sMsgMap = " + sMsgMap);
    }

    public static void startAllPushTasks(Context context) {
        // With the flag off, nothing new is scheduled, but jobs that were already scheduled are
        // not cancelled here.
        if (!RemoteConfigHelper.getBoolean("local_notification")) {
            Log.d(TAG, "startAllPushTasks local push is disabled");
            return;
        }

        for (Map.Entry<Integer, PushConfigItem> entry : sConfigMap.entrySet()) {
            startPushTask(context, entry.getValue());
        }
    }

    public static void cancelAllPushTasks(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            try {
                manager.cancelAll();
            } catch (Exception e) {
                Log.e(TAG, "cancel all notifications error" + e);
            }
        }

        // Jobs are cancelled by the same config id that scheduleJob received, so only configs
        // currently in sConfigMap are cancelled.
        for (Map.Entry<Integer, PushConfigItem> entry : sConfigMap.entrySet()) {
            EyuScheduledJobHelper.cancelJob(context, entry.getValue().getId());
        }
    }


    /**
     * The checks run in order: remote flag, config by id, then a message for the config's type.
     * Any failed check returns before anything is sent or counted.
     */
    public static void onTriggerPush(Context context, int pushId) {
        if (!RemoteConfigHelper.getBoolean("local_notification")) {
            Log.d(TAG, "onTriggerPush local push is disabled");
            return;
        }

        PushConfigItem configItem = sConfigMap.get(pushId);
        if (configItem == null) {
            Log.e(TAG, "onTriggerPush PushConfigItem not found.");
            return;
        }

        if (!sMsgMap.containsKey(configItem.getType())) {
            Log.e(TAG, "onTriggerPush PushMsgItem not found.");
            return;
        }

        // This method never checks the maximum itself. The count is raised after every send, and
        // the limit only takes effect when startPushTask decides whether to schedule again.
        EyuScheduledJobHelper.sendNotification(context, pushId, sMsgMap.get(configItem.getType()).getMsg());
        int showTimes = getPushTimesByType(context, configItem.getType()) + 1;
        setPushTimesByType(context, configItem.getType(), showTimes);
        Log.d(TAG, "onTriggerPush push type = " + configItem.getType() + ", push times = " + showTimes + ", max push times = " + configItem.getMaxPushTimes());

        // Power recovery pushes are not scheduled again here. They are only scheduled by
        // startPushTask when a nonzero cooldown is stored, so each scheduling fires at most once.
        if (!configItem.getType().equals(PUSH_TYPE_POWER_RECOVERY)) {
            startPushTask(context, configItem);
        }
    }

    public static String getPushTypeById(int pushId) {
        PushConfigItem configItem = sConfigMap.get(pushId);
        if (configItem != null) {
            return configItem.getType();
        }

        return null;
    }

    public static boolean isReachMaxPushTimes(Context context, int id) {
        // Defaults to true, so an unknown id counts as having reached its limit and startPushTask
        // never schedules it.
        boolean result = true;
        if (sConfigMap.containsKey(id)) {
            PushConfigItem configItem = sConfigMap.get(id);
            int pushTimes = getPushTimesByType(context, configItem.getType());
            result = pushTimes >= configItem.getMaxPushTimes();
        } else {
            Log.e(TAG, "isReachMaxPushTimes push id not found. id = " + id);
        }

        return result;
    }

    /**
     * Returns a copy of the calendar moved to the next given weekday, keeping the time of day.
     * Weekdays use Calendar numbering, 1 for Sunday through 7 for Saturday. The result is always 1
     * to 7 days later, never the same day. For example, from a Wednesday (4), asking for Monday
     * (2) adds 2 + 7 - 4 = 5 days, and asking for Wednesday adds 7.
     */
    private static Calendar findNextDayOfWeek(int dayOfWeek, Calendar calendar) {

        Calendar result = (Calendar) calendar.clone();

        if (!isDayOfWeekValid(dayOfWeek)) {
            Log.e(TAG, "findNextDayOfWeek dayOfWeek is out of range.");
            return result;
        }

        // Used only for the log message. Index dayOfWeek - 1 lines up with Calendar's numbering,
        // where Sunday is 1.
        List<String> weekDays = new ArrayList<String>() {{
            add("SUNDAY");
            add("MONDAY");
            add("TUESDAY");
            add("WEDNESDAY");
            add("THURSDAY");
            add("FRIDAY");
            add("SATURDAY");
        }};
        Log.d(TAG, "start day is " +result.getTime() + " find next " + weekDays.get(dayOfWeek - 1));


        int currentDay = result.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek > currentDay) {
            result.add(Calendar.DATE, dayOfWeek - currentDay);
        } else {
            result.add(Calendar.DATE, dayOfWeek + 7 - currentDay);
        }
        Date nextDate = result.getTime();
        Log.d(TAG, "findNextDayOfWeek next day is " + nextDate);

        return result;
    }

    /**
     * Stops if the type's count has reached its maximum. Otherwise it works out how long until the
     * next fire and schedules a job under the config id, which onTriggerPush later receives.
     */
    private static void startPushTask(Context context, PushConfigItem item) {
        final String type = item.getType();

        // check max push times
        if (isReachMaxPushTimes(context, item.getId())) {
            Log.d(TAG, "startPushTask reach max push times for type = " + type + ", pushTimes = " + getPushTimesByType(context, type) + ", maxPushTimes = " + item.getMaxPushTimes());
            return;
        }

        // start push task
        Log.d(TAG, "startPushTask push type = " + item.getType() + ", push times = " + getPushTimesByType(context, type) + ", max push times = " + item.getMaxPushTimes());
        if (type.equals(PUSH_TYPE_POWER_RECOVERY)) {
            int cd = Cocos2dxHelper.getIntegerForKey(USER_DATA_POWER_RECOVER_CD, 0);
            // A zero cooldown means nothing is pending, so startAllPushTasks at startup does not
            // schedule this type.
            if (cd == 0) {
                Log.d(TAG, "startPushTask power recovery cd is 0");
                return; // power recover does not schedule on initialization
            }

            Log.d(TAG, "startPushTask power recovery cd = " + cd);
            EyuScheduledJobHelper.scheduleJob(context, cd, item.getId());
        } else {
            // set time
            Calendar calendar = Calendar.getInstance();
            // By default the push repeats daily, stepping one day at a time. A valid weekday
            // switches the step to 7 days.
            int calendarField = Calendar.DATE;
            int calendarAddValue = 1;

            int dayOfWeek = item.getDayOfWeek();
            // Any value outside 1 to 7, such as 0, leaves the push as a daily push.
            if (isDayOfWeekValid(dayOfWeek)) {
                calendarAddValue = 7;
                calendar = findNextDayOfWeek(dayOfWeek, calendar);
            }
            // For a weekly push, findNextDayOfWeek has already moved at least one day ahead, so
            // today is never chosen even if the time of day is still to come.
            calendar.set(Calendar.HOUR_OF_DAY, item.getHour());
            calendar.set(Calendar.MINUTE, item.getMinute());
            calendar.set(Calendar.SECOND, 0);
            // Steps forward whole periods until the time is in the future. For example, a daily
            // 20:00 push set up at 21:00 moves to 20:00 tomorrow.
            while (calendar.before(Calendar.getInstance())) {
                calendar.add(calendarField, calendarAddValue);
            }

            // skip pushes that fall within the rookie protection days after registration
            Calendar registerTime = getRegisterCalendar(context);
            int rookieProtect = item.getRookieProtect();
            if (rookieProtect > 0) {
                // The protection window ends at midnight, rookieProtect days after the
                // registration day. For example, registering on Monday at 15:00 with rookieProtect
                // 3 gives Thursday 00:00, and any earlier fire time is pushed out by whole
                // periods.
                Calendar target = convertToBeginOfDay(registerTime);
                target.add(Calendar.DATE, rookieProtect);
                while (target.after(calendar)) {
                    Log.d(TAG, "startPushTask trigger rookie protect.");
                    calendar.add(calendarField, calendarAddValue);
                }
            }

            // skip pushes that fall within the active protection days from today
            Calendar activeCalendar = Calendar.getInstance();
            int activeProtect = item.getActiveProtect();
            if (activeProtect > 0) {
                // Same rule, but counted from today: activeProtect 1 means nothing fires before
                // midnight tonight.
                Calendar target = convertToBeginOfDay(activeCalendar);
                target.add(Calendar.DATE, activeProtect);
                while (target.after(calendar)) {
                    Log.d(TAG, "startPushTask trigger active protect.");
                    calendar.add(calendarField, calendarAddValue);
                }
            }

            // Whole seconds from now to the chosen time. The loops above guarantee it is not in
            // the past.
            int delta = (int)((calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000);
            EyuScheduledJobHelper.scheduleJob(context, delta, item.getId());
        }
    }

    private static int getPushTimesByType(Context context, String type) {
        return EyuScheduledJobHelper.getIntegerForKey(context, USER_DATA_KEY_PREFIX + type, 0);
    }

    private static void setPushTimesByType(Context context, String type, int pushTimes) {
        EyuScheduledJobHelper.setIntegerForKey(context, USER_DATA_KEY_PREFIX + type, pushTimes);
    }

    private static Calendar getRegisterCalendar(Context context) {
        int registerTimeStamp = EyuScheduledJobHelper.getRegisterTime(context);
        Calendar registerCalendar = Calendar.getInstance();
        // The registration time is held as seconds in an int. Multiplying by 1000L makes the
        // product a long, so the millisecond value does not overflow int.
        registerCalendar.setTimeInMillis(registerTimeStamp * 1000L);
        return registerCalendar;
    }

    private static Calendar convertToBeginOfDay(Calendar source) {
        // Works on a clone, so the caller's calendar is left unchanged, and sets the copy to
        // 00:00:00 on the same date.
        Calendar target = (Calendar) source.clone();
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.HOUR_OF_DAY, 0);
        target.set(Calendar.MINUTE, 0);
        return target;
    }

    private static boolean isDayOfWeekValid(int dayOfWeek) {
        // Accepts 1 to 7, the range from Calendar.SUNDAY to Calendar.SATURDAY.
        return dayOfWeek > 0 && dayOfWeek < 8;
    }
}
