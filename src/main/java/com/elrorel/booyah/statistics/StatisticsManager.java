package com.elrorel.booyah.statistics;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.elrorel.booyah.DataCache;
import com.elrorel.booyah.application.BooyahApplication;
import com.elrorel.booyah.conference.Conference;
import com.elrorel.booyah.utils.Logging;

import java.util.Calendar;

/**
 * This manager aims to track user statistics in Booyah and make them available
 */
public class StatisticsManager {

    private static final String TAG = StatisticsManager.class.getSimpleName();
    private static final String KEY_CACHE = "booyahStatistics";
    private static final long DAY_MILLIS = 1000*60*60*24; // 1 day in ms

    private static StatisticsManager instance;
    private Gson gson;

    private Statistics statistics;

    /**
     * Loads the saved statistics. A missing, empty or unparsable JSON string leaves a new
     * Statistics with every counter and timestamp at zero.
     */
    private StatisticsManager() {
        gson = new Gson();
        String json = DataCache.getString(BooyahApplication.context(), KEY_CACHE);
        if (!TextUtils.isEmpty(json)) {
            try {
                statistics = gson.fromJson(json, Statistics.class);
            } catch (Exception e) {
                statistics = null;
                e.printStackTrace();
                Logging.error(TAG, "Unable to create Object from json string=\n" + json + "\n"
                        + "Exception " + e + " with message " + e.getMessage());
            }
        }
        if (statistics == null) {
            statistics = new Statistics();
        }
    }

    /**
     * Creates the single instance on first use. Each later call returns the same object, and the
     * cache is read only once.
     */
    public static StatisticsManager getInstance() {
        if (instance == null) {
            instance = new StatisticsManager();
        }
        return instance;
    }

    /**
     * Retrieve information regarding how many days the constant usage of Booyah application is.
     * In case Booyah was used yesterday and today this will return 2 i.e. 2 days constant usage
     * @return how many days the user has been using Booyah application in a constant manner
     */
    public int getDaysConstantUse() {
        return statistics.daysConstantUsage;
    }

    /**
     * Retrieve the number of chats that this device has made, a chat being a video conversation
     * with one other person or more
     */
    public int getChatsCount() {
        return statistics.chatsCount;
    }

    /**
     * Retrieve the seconds in which chats in Booyah took place
     */
    public long getChatsDurationSeconds() {
        return statistics.chatsDurationSeconds;
    }

    /**
     * Only conferences with at least one additional participant are counted.
     */
    public void onConferenceComplete(Conference conf) {
        if (conf.getMaxAdditionalParticipants() <= 0) {
            // this chat wasn't with one participant (or more) so we don't count it
            return;
        }
        statistics.chatsCount++;
        // The duration is read as milliseconds and truncated to whole seconds, so 2999 ms adds 2
        // and 999 ms adds 0.
        statistics.chatsDurationSeconds += conf.getChatWithParticipantsDuration() / 1000;
        updateStatistics();
    }

    /**
     * When Booyah app is launched we call this method to track whether this is a new day
     * and to know how many days user constant usage is.
     */
    public void onAppLaunched() {
        // A lastAppLaunchedMillis of 0 means no launch has been recorded, so the streak starts at
        // 1.
        if (statistics.lastAppLaunchedMillis != 0) {
            Calendar cal = toCalendarReseted(statistics.lastAppLaunchedMillis);
            // Both instants are moved to midnight before subtracting. A launch at 23:59 followed
            // by one at 00:01 gives 1 day, not 0.
            // Rounded, so a day of 23 or 25 hours across a clock change still counts as one.
            long diffDays = Math.round((double) (toCalendarReseted(System.currentTimeMillis()).getTimeInMillis()
                    - cal.getTimeInMillis()) / DAY_MILLIS);
            // A result of 0, meaning the same day, leaves the count as it is. So does a negative
            // result.
            if (diffDays == 1) {
                statistics.daysConstantUsage++;                
            } else if (diffDays >= 2) {
                statistics.daysConstantUsage = 1;
            }
        } else {
            statistics.daysConstantUsage = 1;
        }
        // The exact launch time is stored. Moving it to midnight happens only when it is compared.
        statistics.lastAppLaunchedMillis = System.currentTimeMillis();
        updateStatistics();
    }

    /**
     * Returns a Calendar in the default time zone, set to midnight of the day that holds
     * timeMillis.
     */
    private Calendar toCalendarReseted(long timeMillis) {
        Calendar ret = Calendar.getInstance();
        ret.setTimeInMillis(timeMillis);
        // reset HOUR, MIN, SEC and MILLIS to zero so when we compare days this counts as a whole day
        ret.set(Calendar.HOUR_OF_DAY, 0);
        ret.set(Calendar.MINUTE, 0);
        ret.set(Calendar.SECOND, 0);
        ret.set(Calendar.MILLISECOND, 0);
        return ret;
    }

    /**
     * Failures to serialize or store are printed and dropped. The in-memory values stay ahead of
     * the stored ones until a later write succeeds.
     */
    private void updateStatistics() {
        try {
            String json = gson.toJson(statistics);
            DataCache.putString(BooyahApplication.context(), KEY_CACHE, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson matches these fields by name. Renaming a field makes its saved value load as zero.
     */
    private static class Statistics {

        private int daysConstantUsage;
        private long lastAppLaunchedMillis;
        private int chatsCount;
        private long chatsDurationSeconds;

    }
}
