/*
 * Each device getter reads fresh state on every call from system services, the sticky battery
 * broadcast, the data partition or the configuration. Nothing is cached. Click and impression
 * counts live in arrays indexed by AdType ordinal, guarded by the class lock, and last only as
 * long as the process.
 */
package com.cyreno.mwx2.internal.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * The device context sent in the body of each ad request, read from the device when asked, and
 * the clicks and impressions counted per ad type in this process.
 */
public final class MWXContextualParamsUtil {

    public enum AdType {
        MWX_BANNER,
        MWX_INTERSTITIAL,
        MWX_REWARDED
    }

    // The session starts when this class is first used.
    private static final long SESSION_START = SystemClock.elapsedRealtime();
    /**
     * Sized from AdType.values(), so a new enum constant gets its own slot with no other change.
     * Every count starts at 0.
     */
    private static final int[] clicks = new int[AdType.values().length];
    private static final long[] lastClicks = new long[AdType.values().length];
    private static final int[] impressions = new int[AdType.values().length];

    private MWXContextualParamsUtil() {
    }

    public static synchronized void recordClick(AdType adType) {
        // The ordinal picks the slot, so MWX_INTERSTITIAL uses index 1.
        clicks[adType.ordinal()]++;
        // Wall-clock time, unlike the elapsed-time SESSION_START, so it can be compared with other
        // epoch times.
        lastClicks[adType.ordinal()] = System.currentTimeMillis();
    }

    public static synchronized void recordImpression(AdType adType) {
        impressions[adType.ordinal()]++;
    }

    public static synchronized int getClickCount(AdType adType) {
        return clicks[adType.ordinal()];
    }

    /** Time of the last click in milliseconds since the epoch, 0 before the first. */
    public static synchronized long getLastClicked(AdType adType) {
        return lastClicks[adType.ordinal()];
    }

    public static synchronized int getImpDepth(AdType adType) {
        return impressions[adType.ordinal()];
    }

    /** Seconds since the first use in this process. */
    public static long getSessionDuration() {
        // elapsedRealtime ignores wall-clock changes and keeps counting through sleep. Integer
        // division truncates, so 1999 ms gives 1.
        return (SystemClock.elapsedRealtime() - SESSION_START) / 1000;
    }

    public static long getTotalInternalMemorySize() {
        // Bytes of the partition that holds the app data directory.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getAvailableInternalMemorySize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static boolean isUnity() {
        try {
            // Only whether the class can be found matters. Class.forName also initializes it when
            // it is found.
            Class.forName("com.unity3d.player.UnityPlayer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isHeadsetPluggedIn(Context context) {
        return audio(context).isWiredHeadsetOn();
    }

    /** Battery level in percent, -1 when unknown. */
    public static int getBatteryPercentage(Context context) {
        Intent battery = batteryIntent(context);
        int level = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        // Level 45 at scale 50 gives 90. Integer division floors, so 1 of 3 gives 33. A missing
        // extra or a zero scale gives -1.
        return level >= 0 && scale > 0 ? level * 100 / scale : -1;
    }

    public static boolean isDeviceCharging(Context context) {
        Intent battery = batteryIntent(context);
        // EXTRA_PLUGGED is 0 on battery and non-zero for any power source. A missing broadcast
        // counts as not charging.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    public static boolean isDeviceInPowerSaveMode(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    public static boolean isDeviceNightModeEnabled(Context context) {
        // uiMode packs several fields, and the mask keeps only the night bits before the
        // comparison.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isInAirplaneMode(Context context) {
        // Reads with a default of 0, so an unset value counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** Whether Do Not Disturb filters any notification. */
    public static boolean isInDoNotDisturbNode(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // INTERRUPTION_FILTER_UNKNOWN lies below ALL, so an unknown filter counts as not in Do Not
        // Disturb. PRIORITY, NONE and ALARMS lie above ALL and count.
        return nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    /** Whether the ringer is silent or on vibrate. */
    public static boolean getRingMuteStatus(Context context) {
        return audio(context).getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // The battery broadcast is sticky: registering no receiver returns its last value.
    private static Intent batteryIntent(Context context) {
        // Returns null when no battery broadcast exists, and both callers handle that case.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
