/*
 * Holds process-wide state for the app: settings read lazily from shared preferences into static
 * fields, a CyrillicConverter, the shield downloader and a flag for whether an activity is on
 * screen. onCreate stores the application context, syncs message topic subscriptions with the
 * notifications preference and, on Android 8 or later, creates the "events" notification channel.
 * activityResumed and activityPaused toggle the visibility flag that HttpUtil checks before
 * requests and retries. A pause schedules a check 6 seconds later that tears down the downloader
 * and database helper only if no activity has resumed meanwhile.
 */
package com.zennoria;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennoria.soccer.util.ChatMessagesListener;
import com.zennoria.soccer.util.CloudMessagingService;
import com.zennoria.soccer.util.ShieldDownload;
import com.zennoria.soccer.util.SoccerUtils;
import com.cyvitia.CyrillicConverter;

public class Application extends android.app.Application {
    public static Boolean firstLaunch = false;
    public static boolean proVersion = true;
    public static boolean loaded = false;
    public static boolean showRating = false;
    public static boolean debug = false;

    /**
     * Set true by activityResumed and false by activityPaused; HttpUtil skips requests or stops
     * retrying while it is false.
     */
    private static boolean activityVisible = false;
    private static Context context = null;
    private static CyrillicConverter converter = null;
    private static String language = null;
    private static String version = null;
    private static String nickName = null;
    private static String deviceId = null;
    /**
     * The boxed setting caches start null, meaning not yet read; each getter loads its preference
     * once, and each setter only replaces the cached value without writing preferences.
     */
    private static Boolean notificationsEnabled = null;
    private static Boolean chatEnabled = null;
    private static Boolean toCyrillic = null;
    private static Boolean narrowFont = null;

    public static DrawerLayout appMenu = null;
    public static ChatMessagesListener mChatListener = null;
    public static ShieldDownload shieldDownloader = null;


    private FirebaseAnalytics mAnalytics = null;


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        try {
            // The list is cleared first so subscribing or unsubscribing starts from an empty
            // record; the preference defaults to on, as in areNotificationsEnabled.
            CloudMessagingService.clearSubscribedTopicsList();

            if (SoccerUtils.getPreferences(context).getBoolean("notifications_service", true))
                CloudMessagingService.subscribeToTopics(context);
            else
                CloudMessagingService.unsubscribeFromTopics(context);
        } catch (Exception ex) {
            // Any failure here is swallowed so startup continues; it is logged only when debug is
            // set.
            if (debug)
                Log.d("debug", "debug: could not initialize topic subscriptions" + ex.getMessage());
        }

        // NotificationChannel exists only from API 26, so older versions skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.createNotificationChannel("events", "Match events");
        }

    }

    private void createNotificationChannel(String id, String name) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.BLUE);
        // VISIBILITY_SECRET keeps these notifications off the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setDescription("General football game events (goals, cards, etc...) notifications");
        channel.enableVibration(false);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }


    public static Context getAppContext() {
        return context;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void setNotificationsEnabled(Boolean enabled) { notificationsEnabled = enabled; }
    public static void setNarrowFont(Boolean bNarrow) { narrowFont = bNarrow; }

    public static void setChatEnabled(Boolean enabled) { chatEnabled = enabled; }
    public static void setNickName(String nick) { nickName = nick; }
    public static void setDeviceId(String dId) { deviceId = dId; }

    /**
     * The version name is read once and cached, so later ctx arguments are ignored.
     */
    public static String getVersion(Context ctx) {
        if (version == null)
            version = SoccerUtils.getVersionName(ctx);

        return version;
    }

    public static Boolean areNotificationsEnabled(Context ctx) {
        if (notificationsEnabled == null)
            notificationsEnabled = SoccerUtils.getPreferences(ctx).getBoolean("notifications_service", true);

        return notificationsEnabled;
    }


    public static Boolean getNarrowFontEnabled(Context ctx) {
        if (narrowFont == null)
            narrowFont = SoccerUtils.getPreferences(ctx).getBoolean("settings_narrow_font", false);

        return narrowFont;
    }

    public static Boolean isChatEnabled(Context ctx) {
        if (chatEnabled == null)
            chatEnabled = SoccerUtils.getPreferences(ctx).getBoolean("chat_service", false);

        return chatEnabled;
    }

    public static String getNickName(Context ctx) {
        if (nickName == null)
            nickName = SoccerUtils.getPreferences(ctx).getString("chat_nick", "");

        return nickName;
    }

    /**
     * An empty cached id is treated like a missing one and replaced with ANDROID_ID, so
     * setDeviceId with an empty string has no lasting effect.
     */
    public static String getDeviceId(Context ctx) {
        if (deviceId == null || deviceId.equals(""))
            deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        return deviceId;
    }

    public static String getDeviceId_2() {
        return getDeviceId(getAppContext());
    }

    /**
     * Cached after the first read; activityResumed overwrites it with the current language code.
     */
    public static String getLanguange() {
        if (language == null)
            language = SoccerUtils.getLanguageIsoCod();

        return language;
    }

    public static void setToCyrillic(Boolean toCyr) { toCyrillic = toCyr; }

    public static Boolean getToCyrillic(Context ctx) {
        if (toCyrillic == null)
            toCyrillic = SoccerUtils.getPreferences(ctx).getBoolean("to_cyrillic", false);

        // True only when the preference is on and the cached language is Serbian ("sr"), whose
        // Latin names the converter writes in Cyrillic. The language is refreshed in activityResumed.
        return toCyrillic && getLanguange().equals("sr");
    }

    /**
     * One converter is built per process, using the cache directory of the first ctx;
     * saveConverterDictionary persists its dictionary later.
     */
    public static CyrillicConverter getConverter(Context ctx) {
        if (converter == null)
            converter = new CyrillicConverter(ctx.getCacheDir().toString());

        return converter;
    }

    public static void saveConverterDictionary() {
        if (converter != null)
            converter.saveDictionary();
    }




    /**
     * Synchronized so concurrent first calls share one instance; while debug is set it returns
     * null and never creates one, so callers must handle null.
     */
    synchronized public FirebaseAnalytics getAnalyticsTracker() {
        if (mAnalytics == null && debug == false) {
            mAnalytics = FirebaseAnalytics.getInstance(this);
        }

        return debug ? null : mAnalytics;
    }

    public void activityResumed(Boolean bCleanAll, final Activity activity) {
        activityVisible = true;
        // Re-reading the language here lets getToCyrillic follow a language change made while the
        // app was in the background.
        language = SoccerUtils.getLanguageIsoCod();
    }

    public void activityPaused() {
        activityVisible = false;

        // The Handler posts to the calling thread's looper; the 6000 ms delay lets a following
        // activity resume and set the flag again, which cancels the teardown.
        if (shieldDownloader != null)
        new Handler().postDelayed(new Runnable() {

            public void run() {
                // Both checks are repeated because the flag and the field may have changed during
                // the delay.
                if (!activityVisible && shieldDownloader != null) {
                    try {
                        shieldDownloader.clear(false);
                        shieldDownloader.cancel();
                        shieldDownloader = null;

                        if (debug)
                            Log.d("debug", "debug: cancelled all shield tasks");

                        SoccerUtils.finalizeDBU();
                        if (debug)
                            Log.d("debug", "debug: dbu finalized");
                    } catch (Exception e) {

                    }
                }

                // The dictionary is saved after every delayed check, even when the teardown was
                // skipped.
                Application.saveConverterDictionary();
            }

        }, 6000);

    }

    /**
     * Broadcasts the finish action with ALL set to the argument; the receivers decide which
     * activities close. System.gc only requests a collection.
     */
    public void cleanUpActivities(Boolean bAllAcitivities) {
        Intent intent = new Intent();
        intent.putExtra("ALL", bAllAcitivities);
        intent.setAction("com.zennoria.ACTION_FINISH_ALL");
        sendBroadcast(intent);

        System.gc();
    }

    public void goHome(Context ctx) {
        cleanUpActivities(true);

        // With no downloader set, the call throws and is ignored, so finalizeDBU and the
        // dictionary save below still run.
        try {
            shieldDownloader.clear(false);
            shieldDownloader.cancel();
            shieldDownloader = null;

            if (debug)
                Log.d("debug", "debug: Finishing shield tasks and cache");

        } catch (Exception e) {

        }

        SoccerUtils.finalizeDBU();

        if (converter != null)
            converter.saveDictionary();
    }
}
